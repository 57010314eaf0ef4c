// Stand-in for the device-management server's general utility (not available from any registry).
package com.adventnet.sym.server.mdm.util;

import org.json.JSONObject;

public class MDMUtil {

	public static boolean isStringEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static String getPrettyJSON(JSONObject json) {
		return json == null ? null : json.toString(2);
	}
}
