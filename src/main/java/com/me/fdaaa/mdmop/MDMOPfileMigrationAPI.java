/*
 * Specialises OPfileMigrationAPI for MDM on-premise use by bounding the authorizer type and
 * defaulting the thread pool name to "mdmPool".
 */
package com.me.fdaaa.mdmop;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.op.factory.OPfileMigrationAPI;

public interface MDMOPfileMigrationAPI<T extends MDMOpAsyncContextAuthorizer, W extends GroupingKey> extends OPfileMigrationAPI<T, W> {
	
	@Override
	public default String getThreadPool() {
		return "mdmPool";
	}
}
