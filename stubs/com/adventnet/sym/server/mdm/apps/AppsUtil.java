// Stand-in for the device-management server's app utility (not available from any registry).
// Rebuilding app manifests is the server's own work and is not rebuilt here: the call is only
// logged.
package com.adventnet.sym.server.mdm.apps;

import java.util.logging.Logger;

public class AppsUtil {

	private static final Logger LOGGER = Logger.getLogger(AppsUtil.class.getName());

	private static final AppsUtil INSTANCE = new AppsUtil();

	public static AppsUtil getInstance() {
		return INSTANCE;
	}

	public void regenerateManifestFile() {
		LOGGER.info("regenerateManifestFile called; manifests are not rebuilt by this stand-in");
	}
}
