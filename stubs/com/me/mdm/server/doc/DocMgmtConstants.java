// Stand-in for the device-management server's document folders (not available from any registry).
// Files the web server hands out live under server home/agent-files (the folder the module's
// internal redirects point to), so /MDM/docrepository/.. is stored at
// server home/agent-files/MDM/docrepository/..; the old layout kept them under the server home
// itself.
package com.me.mdm.server.doc;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

public class DocMgmtConstants {

	public static final String DOC_BASE_DIRECTORY = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "agent-files";

	public static final String OLD_DOC_BASE_DIRECTORY = ApiFactoryProvider.getUtilAccessAPI().getServerHome();

	public static final String DOC_FILE_DIRECTORY = File.separator + "MDM" + File.separator + "docrepository";
}
