// Stand-in for the server framework's user handler (not available from any registry): login ids
// from the AaaLogin table.
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DMUserHandler {

	/**
	 * The LOGIN_ID of the AaaLogin row with this USER_ID, or null when there is none.
	 */
	public static Long getLoginIdForUserId(Long userId) throws SQLException {
		try (Connection connection = DBUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?")) {
			ps.setObject(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}
}
