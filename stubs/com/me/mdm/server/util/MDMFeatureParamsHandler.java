// Stand-in for the device-management server's feature flags (not available from any registry):
// flags come from system property fdaaa.mdm.feature.params, a comma-separated list of NAME=value
// (e.g. FDAAA_DEBUG_LOGGING=true); default none.
package com.me.mdm.server.util;

import java.util.HashMap;

public class MDMFeatureParamsHandler {

	private static final MDMFeatureParamsHandler INSTANCE = new MDMFeatureParamsHandler();

	public static MDMFeatureParamsHandler getInstance() {
		return INSTANCE;
	}

	public static HashMap<String, String> getMDMFeatureParametersFromCache() {
		HashMap<String, String> featureParams = new HashMap<>();
		for (String entry : System.getProperty("fdaaa.mdm.feature.params", "").split(",")) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				featureParams.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
			}
		}
		return featureParams;
	}
}
