// Stand-in for the server framework (not available from any registry): runs AsyncExecReq work on
// real thread pools, one per ThreadPoolExecutorModel, with as many threads as the model has
// partitions. Exceptions thrown by processData are logged.
package com.me.dmj.core.asynch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExecutionService {

	private static final Logger LOGGER = Logger.getLogger(ExecutionService.class.getName());
	private static final long KEEP_ALIVE_SECONDS = 60;
	private static final Map<ThreadPoolExecutorModel, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();
	private static final AtomicLong REQUEST_COUNTER = new AtomicLong();

	private ExecutionService() {
	}

	/**
	 * Builds the request for the model with the given function and queues it on the model's pool.
	 */
	public static void executeMonotonousAsynchronously(Function<ThreadPoolExecutorModel, ? extends AsyncExecReq<?>> requestBuilder, ThreadPoolExecutorModel model) {
		AsyncExecReq<?> aer = requestBuilder.apply(model);
		String identifier = model.getTpeName() + "_" + REQUEST_COUNTER.incrementAndGet();
		submit(model, aer, identifier);
	}

	/**
	 * Runs a request handed over from the pool of fromModel on the pool the request was built for,
	 * under the switch request's identifier and partition index.
	 */
	public static void executeAsynchronouslyForSwitching(ThreadPoolExecutorModel fromModel, AsyncExecReq<?> aer, int partition, String requestId) {
		ThreadPoolExecutorModel toModel = aer.getThreadPoolExecutorModel() != null ? aer.getThreadPoolExecutorModel() : fromModel;
		LOGGER.log(Level.FINE, "switching request {0} partition {1} from {2} to {3}", new Object[]{requestId, partition, fromModel, toModel});
		submit(toModel, aer, requestId + "_p" + partition);
	}

	/**
	 * Starts the core threads of the given pools whose idle core threads time out, so they are
	 * ready before work arrives.
	 */
	public static void wakeUpThreadPoolsWithCoreTimeOutAllowed(ThreadPoolExecutorModel... models) {
		if (models != null) {
			for (ThreadPoolExecutorModel model : models) {
				if (model != null && model.isAllowCoreThreadTimeOut()) {
					getPool(model).prestartAllCoreThreads();
				}
			}
		}
	}

	private static void submit(ThreadPoolExecutorModel model, AsyncExecReq<?> aer, String identifier) {
		getPool(model).execute(() -> {
			TopicLineageIdentifierTl.set(new AsyncReqMeta(identifier));
			try {
				aer.processData();
			} catch (Throwable t) {
				LOGGER.log(Level.SEVERE, "request " + identifier + " on " + model + " failed", t);
			} finally {
				TopicLineageIdentifierTl.clear();
			}
		});
	}

	private static ThreadPoolExecutor getPool(ThreadPoolExecutorModel model) {
		return POOLS.computeIfAbsent(model, ExecutionService::createPool);
	}

	private static ThreadPoolExecutor createPool(ThreadPoolExecutorModel model) {
		int threads = Math.max(1, model.getMaxPartition());
		AtomicLong threadCounter = new AtomicLong();
		ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
			Thread thread = new Thread(runnable, model.getTpeName() + "-" + threadCounter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		pool.allowCoreThreadTimeOut(model.isAllowCoreThreadTimeOut());
		LOGGER.log(Level.INFO, "created thread pool {0}", model);
		return pool;
	}
}
