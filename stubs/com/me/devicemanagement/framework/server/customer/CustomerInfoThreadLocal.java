// Stand-in for the server framework's per-thread customer settings (not available from any
// registry): holds the skip-customer-filter flag for the current thread.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {

	private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();

	public static void setSkipCustomerFilter(String skipCustomerFilter) {
		SKIP_CUSTOMER_FILTER.set(skipCustomerFilter);
	}
}
