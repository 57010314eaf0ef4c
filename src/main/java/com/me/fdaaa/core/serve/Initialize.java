/*
 * Runs the initialization stage of a batched pipeline for AsyncContextAuthorizer contexts, as a
 * singleton AaaStep built with Authenticate's instance and the INIT pool id. For each context in a
 * batch it stamps init start and end times, calls initialize, and sorts the result. Contexts that
 * are already authenticated get their authentication timestamps filled in and go straight to
 * Authorize. The rest are returned to the step base class. A context whose initialization throws
 * is logged and completed.
 */
package com.me.fdaaa.core.serve;

import com.me.dmj.core.asynch.ExecutionService;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.asynch.AaaStep;
import com.me.fdaaa.core.asynch.FdAaaTpeId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public final class Initialize<T extends AsyncContextAuthorizer> extends AaaStep<T> {

    private Initialize() {
        super(Authenticate.getInstance(), FdAaaTpeId.INIT);
    }
    private static class Holder {
        
        /**
         * Holder idiom: the JVM creates this instance lazily, and only once, on the first
         * getInstance call.
         */
        private static final Initialize INSTANCE = new Initialize();
    }
    public static Initialize getInstance() {
        return Holder.INSTANCE;
    }
    @Override
    protected String getStepName() {
        return "Initialize";
    }
    /**
     * returns List which contain tasks which are not ready to be executed but
     * initialized and this will put returned contexts in delayed
     *
     * @param asyncContextsBatch
     * @return List
     */
    @Override
    protected List<T> processBatchedRequests(final List<T> asyncContextsBatch) {
        // Wakes the VALID_EXECS thread pools before any context of the batch is handed on.
        ExecutionService.wakeUpThreadPoolsWithCoreTimeOutAllowed(FdAaaTpeId.VALID_EXECS);
        final List<T> initializedAsyncContexts = new ArrayList<>();
        final List<T> authenticatedRequests = new ArrayList<>();
        for(final T asyncContextAuthorizer:asyncContextsBatch) {
            try {
                // The finish time is stamped in finally, even when initialize throws.
                handlePutForProcType(asyncContextAuthorizer, QUEUE_PROC_START);
                if(!asyncContextAuthorizer.isCompleted()) {
                    // Contexts already completed are skipped, and a null from initialize drops the
                    // context from both lists.
                    final T initializedAsyncContextAuthorizer = (T)asyncContextAuthorizer.initialize();
                    if(initializedAsyncContextAuthorizer!=null) {
                        // already authenticated requests skip authentication and go straight to authorization
                        if(initializedAsyncContextAuthorizer.isAuthenticated()) {
                            authenticatedRequests.add(initializedAsyncContextAuthorizer);
                        } else {
                            initializedAsyncContexts.add(initializedAsyncContextAuthorizer);
                        }
                    }
                }
            } catch(Exception e) {
                FDAAAutil.LOGGER.log(Level.SEVERE, MessageFormat.format("failed to initialize:{0}", asyncContextAuthorizer),e);
                // The failed context is completed here and is added to neither list.
                asyncContextAuthorizer.complete();
            } finally {
                handlePutForProcType(asyncContextAuthorizer, QUEUE_PROC_END);
            }
        }
        if(!authenticatedRequests.isEmpty()) {
            try {
                // Authenticate is bypassed for these contexts, so its queue, start and finish
                // timestamps are all set here before Authorize takes the list.
                for(final T t:authenticatedRequests) {
                    t.setAuthenQueueAddedAt();
                    t.setAuthenticateStartedAt();
                    t.setAuthenticateFinishedAt();
                }
                Authorize.getInstance().process(authenticatedRequests);
            } catch(final Exception ex) {
                FDAAAutil.LOGGER.log(Level.SEVERE, MessageFormat.format("failed to send for authorization:{0}", authenticatedRequests), ex);
                // One failure during the hand-over fails the whole authenticated list, not just
                // one context.
                handleExceptionInListProcessing(authenticatedRequests);
            }
        }
        return initializedAsyncContexts;
    }
    @Override
    protected void handlePutForProcType(final T t, final int procType) {
        // Any other value is ignored.
        if(procType==ADD_TO_QUEUE) {
            t.setInitQueueAddedAt();
        } else if(procType==QUEUE_PROC_START) {
            t.setInitializeStartedAt();
        } else if(procType==QUEUE_PROC_END) {
            t.setInitializeFinishedAt();
        }
    }
}
