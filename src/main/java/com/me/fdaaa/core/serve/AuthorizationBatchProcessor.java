package com.me.fdaaa.core.serve;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.fdaaa.core.AuthorizationListHolder;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdaaaOpType;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.BatchObject;
import com.me.fdaaa.core.asynch.BatchProcessor;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Base for module authorizers; subclasses supply the queries and apply the results to each
 * request.
 */
public abstract class AuthorizationBatchProcessor<T extends AsyncContextAuthorizer,V extends GroupingKey> extends BatchProcessor<T, T,V> {
	
	public AuthorizationBatchProcessor(BatchProcessor.Builder<T, T, V> builder) {
		super(builder);
	}

	@Override
	protected final List<T> doBatchProcessing(BatchObject<T,V> batchObject,List<T> asyncContextAuthorizerList) {
		AuthorizationListHolder.Builder authorizationList = AuthorizationListHolder.newBuilder();

		for (T t : asyncContextAuthorizerList) {
			Long fileId = t.getFileId();
			Long loginId = t.getLoginId();
			Long deviceResId = t.getDeviceResId();
			// Each request adds both a login and a device pairing with its file, so one batch can
			// produce both queries.
			authorizationList.addLoginRequest(loginId, fileId);
			authorizationList.addDeviceRequest(deviceResId, fileId);
		}
		try {
			AuthorizationListHolder alh = authorizationList.build();

			Set<Long> fileIDList = alh.getFileIDList();
			Set<Long> loginIdList = alh.getLoginIdList();
			Set<Long> deviceResIdList = alh.getDeviceResIdList();
			Set<String> loginConcatFilters=alh.getLoginConcatFilters();
			Set<String> deviceConcatFilters=alh.getDeviceConcatFilters();
		
			Object context=getContext(batchObject);
			FDAAAutil fdaaaUtil = getFdaaaUtil();
			DataObject dobj;
			// The device query runs only when at least one device resource id was collected.
			if (!deviceResIdList.isEmpty()) {
				 dobj = fdaaaUtil.get(context,
						getAgentAuthorizationQuery(deviceResIdList,fileIDList,deviceConcatFilters),FdaaaOpType.AUTHORIZE);
				authorizeDeviceToFileDwnlds(dobj, asyncContextAuthorizerList);
			}
			
			if (!loginIdList.isEmpty()) 
			{
				try {
					
					// The customer filter is skipped only for the login query and restored in
					// finally so the flag does not leak to other work on this thread.
					CustomerInfoThreadLocal.setSkipCustomerFilter("true");
					 dobj = fdaaaUtil.get(context,
						getLoginUserAuthorizationQuery(loginIdList, fileIDList,loginConcatFilters),FdaaaOpType.AUTHORIZE);
							
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter("false");
				}
				// An empty login result leaves the requests unauthorized by this query.
				if (!dobj.isEmpty()) {
					authorizeLoginToFileDwnlds(dobj, asyncContextAuthorizerList);
				}
			}
		} catch (Exception e) {
			FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
			return null;			
		}
	finally {
		// The whole list is closed whether authorization succeeded or threw.
		FDAAAutil.close(asyncContextAuthorizerList);
	}
		return null;
	}

	@Override
	public final boolean isUpForDynamicSwitching() {
	
		// Authorization batches always allow dynamic switching.
		return true;
	}
	
	/**
	 * The default context is null; subclasses override it to pass a per-batch context to
	 * FDAAAutil.get.
	 */
	protected Object getContext(BatchObject<T,V> batchObject) {
		return null;
	}
	/**
	 * Gets the fdaaa util.
	 *
	 * @return the fdaaa util
	 */
	protected abstract FDAAAutil getFdaaaUtil();

	/**
	 * Authorize login to file dwnlds.
	 *
	 * @param dobj the dobj
	 * @param asyncContextAuthorizerList the async context authorizer list
	 */
	protected abstract void authorizeLoginToFileDwnlds(DataObject dobj, List<T> asyncContextAuthorizerList);

	/**
	 * Gets the login user authorization query.
	 *
	 * @param loginIdList the login id list
	 * @param fileIDList the file id list
	 * @param loginConcatFilters the login concat filters
	 * @return the login user authorization query
	 */
	protected abstract SelectQuery getLoginUserAuthorizationQuery(Set<Long> loginIdList, Set<Long> fileIDList, Set<String> loginConcatFilters);

	/**
	 * Authorize device to file dwnlds.
	 *
	 * @param dobj the dobj
	 * @param asyncContextAuthorizerList the async context authorizer list
	 */
	protected abstract void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> asyncContextAuthorizerList);

	/**
	 * Gets the agent authorization query.
	 *
	 * @param deviceResIdList the device res id list
	 * @param fileIDList the file id list
	 * @param deviceConcatFilters the device concat filters
	 * @return the agent authorization query
	 */
	protected abstract SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIdList, Set<Long> fileIDList,Set<String> deviceConcatFilters);

}
