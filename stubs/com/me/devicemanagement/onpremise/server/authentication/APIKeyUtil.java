// Stand-in for the server's API key utility (not available from any registry; API-key sign-in is
// not rebuilt): finds the user of an API key through the APIKeyDetails and AaaLogin tables.
package com.me.devicemanagement.onpremise.server.authentication;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

public class APIKeyUtil {

	public static APIKeyUtil getNewInstance() {
		return new APIKeyUtil();
	}

	/**
	 * For the key in API_KEY: {"status":"success","USER_ID":..} when the key belongs to a login,
	 * else {"status":"failure"}.
	 */
	public JSONObject getUserDetails(JSONObject properties) throws SQLException {
		JSONObject userDetails = new JSONObject();
		try (Connection connection = DBUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT l.USER_ID FROM APIKeyDetails k"
						+ " INNER JOIN AaaLogin l ON l.LOGIN_ID = k.LOGIN_ID WHERE k.API_KEY = ?")) {
			ps.setString(1, properties.optString("API_KEY", null));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					userDetails.put("status", "success");
					userDetails.put("USER_ID", rs.getLong(1));
				} else {
					userDetails.put("status", "failure");
				}
			}
		}
		return userDetails;
	}
}
