/*
 * Groups request contexts first by module and then by authorization key. It then asks each
 * module's implementation for a batch processor over those groups and runs each processor it gets.
 * Contexts that are null, already completed, have no module, belong to GENERIC_MODULE, or lack an
 * authorization key are skipped or completed without authorization. A failure in one module is
 * logged and does not stop the other modules. Processed requests are closed after the superclass
 * has handled them.
 */
package com.me.fdaaa.core.serve;

import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.AaaStep;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.asynch.FdAaaTpeId;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.core.factory.FdaaaCoreModule;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * share the <T> of step Authenticate.
 *
 * @param <T> the generic type
 * @param <V> the value type
 */
final class Authorize<T extends AsyncContextAuthorizer,V extends GroupingKey> extends AaaStep<T> {

	private Authorize() {
		// Passes null where Authenticate passes Authorize, so no step follows this one.
		super(null,FdAaaTpeId.AUTHORIZE);
	}

	private static class Holder{
		/**
		 * Same lazy holder singleton as in Authenticate.
		 */
		private static final Authorize INSTANCE= new Authorize();
	}
	/**
	 * Gets the single instance of Authorize.
	 *
	 * @return single instance of Authorize
	 */


	static  Authorize getInstance() 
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
		return "Authorize";
	}

	/**
	 * Process batched requests.
	 *
	 * @param asyncContextsBatch the async contexts batch
	 * @return the list
	 * @throws Exception the exception
	 */
	@Override
	protected List<T> processBatchedRequests(List<T> asyncContextsBatch) throws Exception {
		HashMap<FdAaaModuleType, HashMap<V, LinkedBlockingQueue<T>>> authRequests = new HashMap<>();
		for (T t : asyncContextsBatch) 
		{
			handlePutForProcType(t,QUEUE_PROC_START);
			if(t==null || t.isCompleted())
			{
				continue ;
			}
			try {
				FdAaaModuleType module = t.getModule();
				// GENERIC_MODULE's getKey returns null, so there would be no module implementation
				// to look up for it in the loop below.
				if(module==null||module.equals(FdaaaCoreModule.GENERIC_MODULE)) 
				{
					t.complete();
					continue; //unknown or generic module requests are completed without authorization
				}
				V key = t.getAuthorizationGroupingKey();

				if (key == null) 
				{
					t.complete();
					continue;
				}
				// Two-level grouping example: three requests for module M, two with key K1 and one
				// with K2, give {M: {K1: [r1, r2], K2: [r3]}}. The puts store the defaults that
				// getOrDefault created.
				HashMap<V, LinkedBlockingQueue<T>> value = authRequests.getOrDefault(module, new HashMap<V,LinkedBlockingQueue<T>>());
				LinkedBlockingQueue<T> innerValue = value.getOrDefault(key, new LinkedBlockingQueue<T>());
				innerValue.add(t);
				value.put(key, innerValue);
				authRequests.put(module, value);
			} catch (Exception e) {
				FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
				// Any failure while grouping a request completes that one request.
				t.complete();
			}

		}
		if(!authRequests.isEmpty()) 
		{
			for(FdAaaModuleType module: authRequests.keySet()) 
			{
				BatchProcessor<T, T,V> batchProcessor = null;
				try {
					HashMap<V, LinkedBlockingQueue<T>> moduleRequests = authRequests.get(module);
					// Each module gets its own builder and processor, fed only that module's key
					// map.
					BatchProcessor.Builder<T, T,V> builder = new BatchProcessor.Builder<T,T,V>(this,moduleRequests);
					batchProcessor = FdaaaFactoryProvider.getFDAAAmoduleImpl(module)
							.doGroupAuthorization(builder);
					// Dynamic switching is attempted only for a non-null processor that reports
					// itself switchable.
					if (batchProcessor != null && batchProcessor.isUpForDynamicSwitching()) {
						dynamicSwitchProcess(batchProcessor, FDAAAutil.getAdditionalTpes(),
								Authenticate.getInstance(), Authorize.getInstance());
					}
				} catch (Exception e) {
					FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
					// With no batch processor this module's requests are closed here.
					if (batchProcessor == null) {
						authRequests.get(module).values().forEach(FDAAAutil::close);
					}
				} finally {
					// processData runs in finally even if switching threw. Its own exception is
					// caught so the loop still reaches the remaining modules.
					try {if(batchProcessor!=null)
					{
						batchProcessor.processData();
					}}catch (Exception e) {
						FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
					}
				}		
			}
		}

		return null;
	}

	@SuppressWarnings("unused")
	private void printToBeAuthorizedRequests(HashMap<FdAaaModuleType, HashMap<V, List<T>>> authRequests) {
		FDAAAutil.LOGGER.log(Level.INFO, "---printToBeAuthenticatedRequests start---");
		FDAAAutil.LOGGER.log(Level.INFO, "toBeAuthenticatedRequests modules : {0}",
				authRequests.keySet().size());
		int i = 0;
		for (Map.Entry<FdAaaModuleType, HashMap<V, List<T>>> entry : authRequests.entrySet()) {
			FdAaaModuleType module = entry.getKey();
			FDAAAutil.LOGGER.log(Level.INFO, "---{0}: {1} starts---",new Object[] {++i,  module});
			HashMap<V, List<T>> values = entry.getValue();
			Authenticate.getInstance().printToBeAuthenticatedRequests(values);
			FDAAAutil.LOGGER.log(Level.INFO, "---{0}: {1} ends---",new Object[] {  i,  module});
		}
		FDAAAutil.LOGGER.log(Level.INFO, "---printToBeAuthenticatedRequests end---");
	}
	
	@Override
	public void handleBatchProcessed(List<T> processedRequests) throws Exception 
	{
		// Closing follows the superclass handling, so requests are closed only after that handling
		// returns without throwing.
		super.handleBatchProcessed(processedRequests);
		FDAAAutil.close(processedRequests);
	}
	
	@Override
	protected void handlePutForProcType(T t, int procType) {
		// Same timestamp dispatch as in Authenticate, but it sets the authorization counterparts.
		if (procType == ADD_TO_QUEUE) 
		{
			t.setAuthorizeQueueAddedAt();
		}
		else if(procType==QUEUE_PROC_START)
		{
			t.setAuthorizeStartedAt();
		}
		else if(procType==QUEUE_PROC_END)
		{
			t.setAuthorizeFinishedAt();
		}
	}
}
