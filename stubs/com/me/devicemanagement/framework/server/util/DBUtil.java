// Stand-in for the server framework's database utility (not available from any registry):
// JDBC connections to the H2 database named by the system property fdaaa.db.url.
package com.me.devicemanagement.framework.server.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBUtil {

    public static final String DB_URL_PROPERTY = "fdaaa.db.url";
    public static final String DEFAULT_DB_URL = "jdbc:h2:mem:fdaaa;DB_CLOSE_DELAY=-1";

    /**
     * A new connection; the caller closes it.
     */
    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL));
    }

    public static String getActiveDBName() {
        return "h2";
    }
}
