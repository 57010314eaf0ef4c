// Stand-in for the device-management server's app folders (not available from any registry).
// /MDM/apprepository/.. is stored at server home/agent-files/MDM/apprepository/..; the old layout
// kept it under the server home itself.
package com.me.mdm.server.apps.constants;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class AppMgmtConstants {

	public static final String APP_BASE_PATH = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "agent-files";

	public static final String OLD_APP_BASE_PATH = ApiFactoryProvider.getUtilAccessAPI().getServerHome();

	public static final String APP_FILE_DIRECTORY = File.separator + "MDM" + File.separator + "apprepository";

	/**
	 * App file kinds (extensions without the dot), manifests included.
	 */
	public static final List<String> APP_MGMT_ALLOWED_EXTENSIONS = Arrays.asList("apk", "ipa", "plist", "pkg", "msi", "appx", "appxbundle", "msix", "msixbundle", "xap");
}
