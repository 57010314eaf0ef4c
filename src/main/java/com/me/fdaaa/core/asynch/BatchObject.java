/*
 * Pairs a grouping key with the queue of requests collected under it. It keeps the queue reference
 * it was given, so draining through the getter empties that shared queue.
 */
package com.me.fdaaa.core.asynch;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.concurrent.LinkedBlockingQueue;

public class BatchObject<T extends AsyncContextAuthorizer,V extends GroupingKey>{

	private final V groupingKey;
	private final LinkedBlockingQueue<T> asyncContextAuthorizers;

	public BatchObject(final V groupingKey, final LinkedBlockingQueue<T> asyncContextAuthorizers) {
		this.groupingKey = groupingKey;
		this.asyncContextAuthorizers = asyncContextAuthorizers;
	}

	public V getGroupingKey() {
		return groupingKey;
	}

	public LinkedBlockingQueue<T> getAsyncContextAuthorizers() {
		return asyncContextAuthorizers;
	}
}
