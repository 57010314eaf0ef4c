// Stand-in for the server framework's general utility (not available from any registry): server
// parameters kept in the SyMParameter table (PARAM_NAME, PARAM_VALUE).
package com.me.devicemanagement.framework.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMUtil {

	private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

	/**
	 * The value of the server parameter, or null when it is not set.
	 */
	public static String getSyMParameter(String paramName) {
		try (Connection connection = DBUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?")) {
			ps.setString(1, paramName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "cannot read server parameter " + paramName, e);
			return null;
		}
	}

	public static void deleteSyMParameter(String paramName) {
		try (Connection connection = DBUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement("DELETE FROM SyMParameter WHERE PARAM_NAME = ?")) {
			ps.setString(1, paramName);
			ps.executeUpdate();
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "cannot delete server parameter " + paramName, e);
		}
	}

	public static boolean isStringEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
