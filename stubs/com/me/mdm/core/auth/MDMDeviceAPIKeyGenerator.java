// Stand-in for the device-management server's device API key helper (not available from any
// registry): reads the device's key from its request parameters and fills the key and udid
// placeholders of a text.
package com.me.mdm.core.auth;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class MDMDeviceAPIKeyGenerator {

	private static final MDMDeviceAPIKeyGenerator INSTANCE = new MDMDeviceAPIKeyGenerator();

	public static MDMDeviceAPIKeyGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * The key in the encapiKey parameter, or null when there is none.
	 */
	public APIKey getAPIKeyFromMap(Map<String, String> requestMap) {
		String key = requestMap == null ? null : requestMap.get("encapiKey");
		return key == null ? null : new APIKey(key);
	}

	/**
	 * Replaces %authtoken% with the key and %deviceudid% with the udid (XML-escaped when encode);
	 * a placeholder whose value is missing is left as it is.
	 */
	@SuppressWarnings("deprecation")
	public String replaceDeviceAPIKeyPlaceHolder(String text, APIKey apiKey, boolean encode, String udid) {
		String key = apiKey == null ? null : apiKey.getKey();
		if (key != null) {
			text = text.replace("%authtoken%", encode ? StringEscapeUtils.escapeXml10(key) : key);
		}
		if (udid != null) {
			text = text.replace("%deviceudid%", encode ? StringEscapeUtils.escapeXml10(udid) : udid);
		}
		return text;
	}
}
