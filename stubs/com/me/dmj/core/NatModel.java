// Stand-in for the server framework (not available from any registry): the address devices use to
// reach the server over https, from system properties fdaaa.nat.server (default localhost) and
// fdaaa.nat.https.port (default 443).
package com.me.dmj.core;

public final class NatModel {

	private final String server;
	private final int httpsPort;

	public NatModel() {
		this.server = System.getProperty("fdaaa.nat.server", "localhost");
		this.httpsPort = Integer.parseInt(System.getProperty("fdaaa.nat.https.port", "443").trim());
	}

	public String getServer() {
		return server;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	@Override
	public String toString() {
		return server + ":" + httpsPort;
	}
}
