// Stand-in for the server framework (not available from any registry): the AsyncReqMeta of the
// request the current thread is running, set by ExecutionService; null outside pool threads.
package com.me.dmj.core.asynch;

public final class TopicLineageIdentifierTl {

	private static final ThreadLocal<AsyncReqMeta> CURRENT = new ThreadLocal<>();

	private TopicLineageIdentifierTl() {
	}

	public static AsyncReqMeta getTopicLineageIdentifierTl() {
		return CURRENT.get();
	}

	static void set(AsyncReqMeta asyncReqMeta) {
		CURRENT.set(asyncReqMeta);
	}

	static void clear() {
		CURRENT.remove();
	}
}
