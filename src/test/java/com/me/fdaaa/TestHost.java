package com.me.fdaaa;

import com.me.devicemanagement.framework.server.host.HostStandIn;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Starts the host stand-in once for the whole test run, on a free port, and gives the tests their
 * own rows and plain HTTP requests to it.
 */
public final class TestHost {

	/**
	 * A value of -1 means not started yet, and it is read and written only under the class lock in
	 * port().
	 */
	private static int port = -1;

	private TestHost() {
	}

	public static synchronized int port() throws Exception {
		if (port < 0) {
			// Port 0 lets the system pick a free port, and the actual port is read back from the
			// connector.
			port = HostStandIn.start(0).getConnector().getLocalPort();
		}
		return port;
	}

	public static void sql(String... statements) throws Exception {
		// The host, and with it the database connection, must be up before the first statement
		// runs.
		port();
		try (Connection connection = DBUtil.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * Sends a GET with the headers given as name, value pairs; redirects are not followed.
	 */
	public static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(20000);
		// A trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// This forces the request to be sent now, so callers always get a finished response.
		connection.getResponseCode();
		return connection;
	}
}
