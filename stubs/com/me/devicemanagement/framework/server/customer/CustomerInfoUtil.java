// Stand-in for the server framework's customer setup information (not available from any
// registry): MSP and SAS setups are system properties fdaaa.msp and fdaaa.sas (default false).
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoUtil {

	private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

	public static CustomerInfoUtil getInstance() {
		return INSTANCE;
	}

	public boolean isMSP() {
		return Boolean.getBoolean("fdaaa.msp");
	}

	public static boolean isSAS() {
		return Boolean.getBoolean("fdaaa.sas");
	}
}
