// Stand-in for the device-management server's device API key (not available from any registry):
// holds the key text.
package com.me.mdm.core.auth;

public class APIKey {

	private final String key;

	public APIKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
