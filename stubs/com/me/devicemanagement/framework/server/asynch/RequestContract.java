// Stand-in for the server framework (not available from any registry): the contract of a request
// the server's thread pools can run.
package com.me.devicemanagement.framework.server.asynch;

public interface RequestContract<T> {

	T processData() throws Exception;

	/**
	 * Whether the organisation / schema context is to be set before running.
	 */
	default Boolean isSetOrg() {
		return Boolean.FALSE;
	}

	default Boolean isSetSchema() {
		return Boolean.FALSE;
	}
}
