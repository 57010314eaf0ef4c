/*
 * A pipeline step for authorizer contexts that closes the whole failed batch when a batch fails
 * and logs anything that goes wrong while closing it. It also reports that organization details
 * are not set before execution.
 */
package com.me.fdaaa.core.asynch;

import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.List;
import java.util.logging.Level;

public abstract class AaaStep <T extends AsyncContextAuthorizer>extends AsyncStep<T>{

	protected AaaStep(AaaStep<T> next,ThreadPoolExecutorModel tpModel) {
		super(next,tpModel);
	}

	@Override
	protected void handleExceptionInListProcessing(List<T> asyncContextsBatch) {
		try {
			// This is the only cleanup after processBatchedRequests throws, so none of these
			// contexts reach the next step.
			FDAAAutil.close(asyncContextsBatch);
		} catch (Exception ex1) {
			FDAAAutil.LOGGER.log(Level.SEVERE, null, ex1);
		}
	}

	@Override
	protected boolean isSetOrgDetails(){
		// This overrides the AsyncStep default of true, so execution requests built by getAer for
		// authorizer steps report no organization details.
		return false;
  }
}
