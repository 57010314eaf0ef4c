// Stand-in for the server framework's web server settings (not available from any registry): the
// web server in front of the app server, system property web.server.name (apache, nginx or
// nginxCustom; default nginx).
package com.me.devicemanagement.framework.server.certificate;

public class SSLCertificateUtil {

	public static String webServerName = System.getProperty("web.server.name", "nginx");
}
