/*
 * Splits a batch of request contexts into two groups. Those already authenticated go straight to
 * Authorize. Those still needing authentication are grouped by authentication key and handed to
 * the environment's batch processor. Per-request timestamps are recorded through
 * handlePutForProcType at queue entry, start and finish. Authenticate and Authorize are both
 * singletons, and both are passed to dynamic switching onto additional thread pools.
 */
package com.me.fdaaa.core.serve;

import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.AaaStep;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.asynch.FdAaaTpeId;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * share the <T> of step Initialize.
 *
 * @param <T> the generic type
 * @param <V> the value type
 */
final class Authenticate<T extends AsyncContextAuthorizer,V extends GroupingKey> extends AaaStep<T> {

	private Authenticate() {
		super(Authorize.getInstance(),FdAaaTpeId.AUTHENTICATE);
	}

	private static class Holder{
		/**
		 * Holder idiom: the singleton is built on the first getInstance call, and JVM class
		 * initialization guarantees only one instance.
		 */
		private static final Authenticate INSTANCE= new Authenticate();
	}
	/**
	 * Gets the single instance of Authenticate.
	 *
	 * @return single instance of Authenticate
	 */

	static Authenticate getInstance() 
	{
		return Holder.INSTANCE;
	}

	/**
	 * Gets the step name.
	 *
	 * @return the step name
	 */
	@Override
	protected String getStepName() {
		return "Authenticate";
	}

	/**
	 * Process batched requests.
	 *
	 * @param initializedAsyncContexts the initialized async contexts
	 * @return the list
	 * @throws Exception the exception
	 */
	@Override
	protected List<T> processBatchedRequests(List<T> initializedAsyncContexts) throws Exception {
		List<T> authenticatedRequests = new ArrayList<>();
		HashMap<V,LinkedBlockingQueue<T>> toBeAuthenticatedRequests=new HashMap<>();
		for(T asyncContextAuthorizer: initializedAsyncContexts) {

			try {
				// The start stamp is set before the completed check, so contexts that are already
				// finished are stamped as well.
				handlePutForProcType(asyncContextAuthorizer, QUEUE_PROC_START);

				if (!asyncContextAuthorizer.isCompleted()) {
					if (!asyncContextAuthorizer.isAuthenticated()) {
						V key = asyncContextAuthorizer.getAuthenticationGroupingKey();
						// A request with no authentication key cannot be grouped, so it is
						// completed here instead of waiting in a queue.
						if (key == null) {
							asyncContextAuthorizer.complete();
							continue;
						}
						// getOrDefault does not store the fresh queue it creates, so the put below
						// is what registers a key's first queue. Requests with equal keys share
						// one queue.
						LinkedBlockingQueue<T> requests = toBeAuthenticatedRequests.getOrDefault(key, new LinkedBlockingQueue<T>());
						requests.add(asyncContextAuthorizer);
						toBeAuthenticatedRequests.put(key, requests);
					} else {
						authenticatedRequests.add(asyncContextAuthorizer);
						handlePutForProcType(asyncContextAuthorizer, QUEUE_PROC_END);
					}
				} 
			} catch (Exception e) {
				FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
				// A failure on one context completes only that context, and the loop carries on
				// with the rest of the batch.
				asyncContextAuthorizer.complete();
				continue;
			}
		}
		if (!authenticatedRequests.isEmpty()) {

			next.process(authenticatedRequests);
		}
		if (!toBeAuthenticatedRequests.isEmpty()) {
			BatchProcessor.Builder<T, T,V> builder = new BatchProcessor.Builder<T,T,V>(this,toBeAuthenticatedRequests);

			BatchProcessor<T, T,V> batchProcessor = FdaaaFactoryProvider.getFdEnv().getAuthenticationBatchProcessor(builder);
			try {

				if (batchProcessor.isUpForDynamicSwitching()) {
					dynamicSwitchProcess(batchProcessor, FDAAAutil.getAdditionalTpes(), Authenticate.getInstance(),
							Authorize.getInstance());
				}

			} finally {
				// processData sits in finally so the grouped requests are still processed even
				// when the switching attempt throws.
				batchProcessor.processData();
			}
		}

		return null;
	}

	void printToBeAuthenticatedRequests(HashMap<V,List<T>> toBeAuthenticatedRequests) {
		FDAAAutil.LOGGER.log(Level.INFO, "---printToBeAuthenticatedRequests start---");
		FDAAAutil.LOGGER.log(Level.INFO, "toBeAuthenticatedRequests key size : {0}",
				toBeAuthenticatedRequests.keySet().size());
		int i = 0;
		for (Map.Entry<V,List<T>> entry : toBeAuthenticatedRequests.entrySet()) {
			V key = entry.getKey();
			List<T> values = entry.getValue();
			FDAAAutil.LOGGER.log(Level.INFO, "{0}: {1}<->{2} : {3}", new Object[] { ++i, key, Arrays.toString(values.toArray()),
					values.size() });
		}
		FDAAAutil.LOGGER.log(Level.INFO, "---printToBeAuthenticatedRequests end---");
	}

	@Override
	protected void handlePutForProcType(T t, int procType) {
		// procType selects which authentication timestamp to set; any other value leaves the
		// context untouched.
		if(procType==ADD_TO_QUEUE)
		{
			t.setAuthenQueueAddedAt();
		}else if(procType==QUEUE_PROC_START)
		{
			t.setAuthenticateStartedAt();
		}else if(procType==QUEUE_PROC_END)
		{
			t.setAuthenticateFinishedAt();
		}
	}
}
