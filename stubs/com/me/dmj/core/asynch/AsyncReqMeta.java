// Stand-in for the server framework (not available from any registry): what is known about the
// request a pool thread is running (an identifier that ties related requests together in logs).
package com.me.dmj.core.asynch;

public final class AsyncReqMeta {

	private final String threadMetaIdentifier;

	AsyncReqMeta(String threadMetaIdentifier) {
		this.threadMetaIdentifier = threadMetaIdentifier;
	}

	public String getThreadMetaIdentifier() {
		return threadMetaIdentifier;
	}

	@Override
	public String toString() {
		return threadMetaIdentifier;
	}
}
