/*
 * Queue-based pipeline steps that buffer requests, run them in batches on a thread pool and pass
 * the results to the next step. Callers enqueue through process, which schedules a run. Each run
 * loops, draining up to 2000 queued items per pass. It runs BatchProcessor items inline and hands
 * all other items to the subclass's processBatchedRequests, then forwards the results to next.
 * Each group runs under a fresh thread-local FdAaaContext that is cleared afterwards.
 * dynamicSwitchProcess fans one BatchProcessor out over extra executors and partitions, and each
 * worker reports back through handleBatchProcessed.
 */
package com.me.fdaaa.core.asynch;

import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdAaaContext;
import com.me.fdaaa.core.FdAaaThreadLocale;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncStep<T extends JsonType> {

	private final String logId;
	protected final AsyncStep<T> next;
	/**
	 * This is both the queue capacity and the most items drained per pass, so one pass handles at
	 * most 2000 items.
	 */
	private static final int BATCH_SIZE = 2000;
	private final ThreadPoolExecutorModel tpeModel;
	/**
	 * This is bounded at BATCH_SIZE, so put blocks the caller while 2000 items are already
	 * waiting.
	 */
	private final LinkedBlockingQueue<T> asyncContexts;
	protected static final int ADD_TO_QUEUE = 1;
	protected static final int QUEUE_PROC_START = 2;
	protected static final int QUEUE_PROC_END = 3;

	/**
	 * getStepName is called here before the subclass constructor body runs, so it must not depend
	 * on subclass fields.
	 */
	protected AsyncStep(final AsyncStep<T> next,ThreadPoolExecutorModel tpModel) {
		this.next = next;
		tpeModel = tpModel;
		logId = "----" + getStepName() + "----";
		asyncContexts = new LinkedBlockingQueue<>(BATCH_SIZE);
	}

	/**
	 * This drains at most BATCH_SIZE items into the batch. If items remain, it schedules another
	 * run. For example, with 2500 queued, 2000 are taken now and the other 500 trigger
	 * processRequests.
	 */
	protected final void drainTo(LinkedBlockingQueue<T> drainFrom, List<T> drainTo) throws Exception {
		if (drainFrom != null) {
			FDAAAutil.LOGGER.log(Level.INFO, "from Batch Size : {0}, to Batch Size : {1}", new Object[]{drainFrom.size(), drainTo.size()});
			drainFrom.drainTo(drainTo, BATCH_SIZE);
			FDAAAutil.LOGGER.log(Level.INFO, "from Batch Size : {0}, to Batch Size : {1}", new Object[]{drainFrom.size(), drainTo.size()});
			if (drainFrom.peek() != null) {
				processRequests();
			}
		}
	}

	/**
	 * Builds the task that the executor runs. Its loop repeats as long as a pass found any work,
	 * and it stops after a pass that drains nothing.
	 */
	protected AsyncExecReq<T> getAer(ThreadPoolExecutorModel tpeModel) {
		return new AsyncExecReq<T>(tpeModel) {
			@Override
			public T processData() throws Exception {
				boolean loop = true;
				List<T> asyncContextsBatch = new ArrayList<>(BATCH_SIZE);
				while(loop){
					incrementLoopLogCounter();
					// This is reset on every pass and set back to true only when a group had
					// items. That keeps the run alive until the queue is found empty.
					loop=false;
					asyncContextsBatch.clear();
					drainTo(asyncContexts, asyncContextsBatch);
					List<T> regularTasks = new ArrayList<>();
					List<T> dynamicSwitchTasks = new ArrayList<>();
					for (T t : asyncContextsBatch) {
						if(t!=null) {
							// BatchProcessor items carry their own batching, so they are kept
							// apart from the regular items that processBatchedRequests receives.
							if (t instanceof BatchProcessor) {
								dynamicSwitchTasks.add(t);
								continue;
							}
							regularTasks.add(t);
						}
					}

					if(!dynamicSwitchTasks.isEmpty()) {
						loop=true;
						try {
							// Each group gets a fresh context because the end log reads the
							// operations summary from it.
							FdAaaThreadLocale.set(new FdAaaContext());
							log(null,null,dynamicSwitchTasks);
							Long batchProcessStartedAt = System.currentTimeMillis();
							for (T t : dynamicSwitchTasks) {
								if (t instanceof BatchProcessor) {
									String toStr = DmjUtil.getPrettyJSON(t.toJson());
									FDAAAutil.LOGGER.log(Level.INFO, "doing a dynamic switch processing from a regular workflow : {0}", toStr);
									((BatchProcessor)t).processData();
									FDAAAutil.LOGGER.log(Level.INFO, "done a dynamic switch processing from a regular workflow : {0}", toStr);
								}
							}

							Long batchProcessingEndedAt = System.currentTimeMillis();
							log(batchProcessStartedAt,batchProcessingEndedAt,dynamicSwitchTasks);
						} catch (Exception ex) {
							FDAAAutil.LOGGER.log(Level.SEVERE, null, ex);
						}
						finally {
							try {
								dynamicSwitchTasks.clear();
							} catch (Exception e) {
								FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
							}
							FdAaaThreadLocale.clear();
						}
					}
					if(!regularTasks.isEmpty()) {
						loop = true;
						try {
							FdAaaThreadLocale.set(new FdAaaContext());
							log(null,null,regularTasks);
							Long batchProcessStartedAt = System.currentTimeMillis();

							FDAAAutil.LOGGER.log(Level.INFO, "doing a regular task");

							// The list returned here, not the input list, goes to the next step. A
							// null or empty result forwards nothing.
							List<T> processedRequests = processBatchedRequests(regularTasks);

							FDAAAutil.LOGGER.log(Level.INFO, "regular task done");

							Long batchProcessingEndedAt = System.currentTimeMillis();
							log(batchProcessStartedAt, batchProcessingEndedAt, regularTasks);

							if (next != null && processedRequests != null && !processedRequests.isEmpty()) {
								next.process(processedRequests);
							}
						} catch (Exception ex) {
							FDAAAutil.LOGGER.log(Level.SEVERE, null, ex);

							// The subclass disposes of the whole regular group, including any
							// items processed before the failure.
							handleExceptionInListProcessing(regularTasks);

						} finally {
							try {
								regularTasks.clear();
							} catch (Exception e) {
								FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
							}
							// Clearing the context in finally stops a pooled thread from carrying
							// one group's context into the next.
							FdAaaThreadLocale.clear();
						}
					}
				}
				return null;
			}

			@Override
			public Boolean isSetOrg() {
				return isSetOrgDetails();
			}

			@Override
			public Boolean isSetSchema() {
				return isSetSchemaDetails();
			}

			public boolean isRunInUndefinedSpace(){
				return true;
			}
		};
	}

	protected abstract void handleExceptionInListProcessing(List<T> asyncContextsBatch);

	/**
	 * Writes one JSON summary. A null start time marks the start entry. Otherwise it is the end
	 * entry, which adds the context's operations summary and the duration. "batch" is "single" for
	 * 0 or 1 items and "multiple" for 2 or more.
	 */
	private void log(Long batchProcessingStartedAt,Long batchProcessingEndedAt,List<T> asyncContextsBatch) throws JSONException{

		boolean batchCompleteLogSet = false;
		FDAAAutil.LOGGER.log(Level.INFO, logId);
		JSONObject logMsg = new JSONObject();
		int size = 0;
		if (asyncContextsBatch != null && !asyncContextsBatch.isEmpty()) {
			size = asyncContextsBatch.size();
			JSONArray jsArray = new JSONArray();
			for (T asyncContextAuthorizer : asyncContextsBatch) {
				jsArray.put(asyncContextAuthorizer.toJson());
			}
			logMsg.put("requests", jsArray);
		}
		logMsg.put("size", size);
		logMsg.put("batch", size > 1 ? "multiple" : "single");
		logMsg.put("step", getStepName() + " " + (batchProcessingStartedAt==null?"start":"end"));

		if(batchProcessingStartedAt!=null) {
			long batchDuration = batchProcessingEndedAt - batchProcessingStartedAt;
			logMsg.put("ops", FdAaaThreadLocale.get().generateSummary());
			logMsg.put("duration", DmjUtil.formatDurationMS(batchDuration));
			// This reports the completed batch to the environment, and the finally block below
			// resets it with nulls, so the setting never outlives this one log line.
			FdaaaFactoryProvider.getFdEnv().handleBatchCompleteLog(size, batchDuration, true);
			batchCompleteLogSet = true;
		}
		try {
			FDAAAutil.LOGGER.log(Level.INFO, DmjUtil.getPrettyJSON(logMsg));
		}
		finally {
			if(batchCompleteLogSet){
				//clear
				FdaaaFactoryProvider.getFdEnv().handleBatchCompleteLog(null,null,false);
			}
		}
	}

	protected abstract String getStepName();

	protected boolean isSetOrgDetails() {
		return true;
	}

	protected boolean isSetSchemaDetails() {
		return false;
	}

	private void processRequests() throws Exception {
		ExecutionService.executeMonotonousAsynchronously(this::getAer, tpeModel);
	}

	/**
	 * This may block on a full queue. Only after the item is enqueued does the subclass get
	 * ADD_TO_QUEUE.
	 */
	private void put(T t) throws InterruptedException {
		asyncContexts.put(t);
		handlePutForProcType(t, ADD_TO_QUEUE);
	}

	protected abstract void handlePutForProcType(T asyncContext,int type);

	/**
	 * Null entries are skipped. A run is scheduled only when at least one item was enqueued, and
	 * an empty or null list does nothing.
	 */
	public final void process(final List<T> asyncContextAuthorizers) throws Exception {
		if (asyncContextAuthorizers != null && !asyncContextAuthorizers.isEmpty()) {
			boolean added = false;
			for(T t:asyncContextAuthorizers){
				if(t!=null) {
					put(t);
					added =true;
				}
			}
			if(added){
				processRequests();
			}
		}
	}

	public final void process(final T asyncContextAuthorizer) throws Exception {
		if (asyncContextAuthorizer != null) {
			put(asyncContextAuthorizer);
			processRequests();
		}
	}

	/**
	 * This submits up to toTpe's max partition count of tasks, one per partition index. Each task
	 * runs the same processor's processData and is tagged with its switch request id. It returns
	 * how many batches are still unassigned. A failed submission is logged and not counted, so
	 * that batch stays outstanding.
	 */
	private int dynamicSwitchToTpe(final ThreadPoolExecutorModel toTpe, final BatchProcessor dynamicSwitchTasks, int numOfBatches){
		int maxPartitions = toTpe.getMaxPartition();
		for (int i = 0; i < maxPartitions; i++) {
			if(numOfBatches>0) {
				try {
					AsyncExecReq<Object> aer = new AsyncExecReq<Object>(toTpe) {
						@Override
						public Object processData() {
							return dynamicSwitchTasks.processData();
						}

						@Override
						public Object isSetOrg() {
							return dynamicSwitchTasks.isSetOrg();
						}

						@Override
						public Object isSetSchema() {
							return dynamicSwitchTasks.isSetSchema();
						}
					};
					ExecutionService.executeAsynchronouslyForSwitching(tpeModel, aer, i, dynamicSwitchTasks.getDynamicSwitchRequest());
					numOfBatches--;
				} catch (Exception e) {
					FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
				}
			}
			else {
				break;
			}
		}
		return numOfBatches;
	}

	protected final void dynamicSwitchProcess(final BatchProcessor dynamicSwitchTasks, ThreadPoolExecutorModel[] additionalTpes, AsyncStep ... addTo) throws Exception{
		// Fan-out happens only with two or more batch objects, and one fewer than the count is
		// dispatched. For example, with 5 objects and a first executor allowing 3 partitions, 4
		// are pending, 3 go there and 1 goes to the next executor.
		int numOfBatches = dynamicSwitchTasks.getBatchObjects().size();
		if(numOfBatches>1){
			int effectiveNumOfBatches = numOfBatches-1;
			for (int i = 0; i < additionalTpes.length; i++) {
				ThreadPoolExecutorModel tpe = additionalTpes[i];
				if(effectiveNumOfBatches>0){
					effectiveNumOfBatches = dynamicSwitchToTpe(tpe,dynamicSwitchTasks,effectiveNumOfBatches);
				}
				else {
					break;
				}
			}

			for (int i=0;i<addTo.length;i++) {
				AsyncStep asyncStep = addTo[i];
				// The processor is also queued on each target step, so that step's run loop will
				// execute it inline as a dynamic switch task.
				asyncStep.asyncContexts.put(dynamicSwitchTasks);
				if(effectiveNumOfBatches>0){
					effectiveNumOfBatches = dynamicSwitchToTpe(asyncStep.tpeModel,dynamicSwitchTasks,effectiveNumOfBatches);
				}
			}
		}
	}

	protected abstract List<T> processBatchedRequests(final List<T> asyncContextAuthorizers) throws Exception;

	/**
	 * This is called by BatchProcessor after each batch object. It marks every non-null request
	 * QUEUE_PROC_END and then hands the whole list to the next step.
	 */
	public void handleBatchProcessed(List<T> processedRequests) throws Exception{
		for(T t:processedRequests){
			if(t!=null) {
				handlePutForProcType(t,QUEUE_PROC_END);
			}
		}
		if (next != null) {
			next.process(processedRequests);
		}
	}
}
