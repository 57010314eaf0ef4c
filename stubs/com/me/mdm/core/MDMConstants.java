// Stand-in for the device-management server's constants (not available from any registry): the
// server's base folder, which is the server home.
package com.me.mdm.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class MDMConstants {

	public static final String BASE_DIR = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
}
