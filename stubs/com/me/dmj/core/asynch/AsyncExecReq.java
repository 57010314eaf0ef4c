// Stand-in for the server framework (not available from any registry): one unit of work that
// ExecutionService runs on the thread pool of the model it was built for.
package com.me.dmj.core.asynch;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AsyncExecReq<T> {

	private static final Logger LOGGER = Logger.getLogger(AsyncExecReq.class.getName());
	private final ThreadPoolExecutorModel threadPoolExecutorModel;
	private int loopCount;

	protected AsyncExecReq(ThreadPoolExecutorModel threadPoolExecutorModel) {
		this.threadPoolExecutorModel = threadPoolExecutorModel;
	}

	public abstract T processData() throws Exception;

	/**
	 * Whether the organisation context is to be set before running; the project overrides these
	 * with Boolean and with Object return types, so the base type is Object.
	 */
	public Object isSetOrg() {
		return Boolean.FALSE;
	}

	public Object isSetSchema() {
		return Boolean.FALSE;
	}

	/**
	 * Counts the passes of a worker loop inside processData and logs each one.
	 */
	protected final void incrementLoopLogCounter() {
		loopCount++;
		LOGGER.log(Level.FINE, "{0} loop pass {1} on {2}", new Object[]{TopicLineageIdentifierTl.getTopicLineageIdentifierTl(), loopCount, threadPoolExecutorModel});
	}

	ThreadPoolExecutorModel getThreadPoolExecutorModel() {
		return threadPoolExecutorModel;
	}
}
