/*
 * Serves agent files for this deployment, and wires the shared MDM authorization hooks into a
 * batch processor. doGroupAuthorization returns an AuthorizationBatchProcessor whose query and
 * authorize hooks call back into this object, so the default MDM implementations inherited here
 * run each batch. The request path is translated into an internal redirect target that depends on
 * the configured web server. Operations use FdAaaOpUtil, and no grouping key is passed on.
 */
package com.me.fdaaa.mdmop;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;
import com.me.fdaaa.core.serve.AuthorizationBatchProcessor;
import com.me.fdaaa.mdm.FDAAAMdmImpl;
import com.me.fdaaa.op.FdAaaOpUtil;

import java.io.File;
import java.util.List;
import java.util.Set;

public abstract class FDAAAMdmopApi<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAMdmopImpl<T, V> implements FDAAAMdmImpl<T, V>, MDMOPfileMigrationAPI<T,V> {
	
	/**
	 * The base path is computed once, at class load, from the server home followed by an
	 * agent-files folder.
	 */
	private static final String BASE_PATH = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator +"agent-files"; 
	
	@Override
	public final BatchProcessor<T, T, V> doGroupAuthorization(BatchProcessor.Builder<T, T, V> builder) {
		// The anonymous processor holds a reference to this object, and every hook forwards to the
		// matching method here.
		return new AuthorizationBatchProcessor<T, V>(builder) {

			@Override
			protected FDAAAutil getFdaaaUtil() {
				return FdAaaOpUtil.getInstance();
			}

			@Override
			protected void authorizeLoginToFileDwnlds(DataObject dobj, List<T> asyncContextAuthorizerList) {
				FDAAAMdmopApi.this.authorizeLoginToFileDwnlds(dobj, asyncContextAuthorizerList);

			}
			
			@Override
			protected SelectQuery getLoginUserAuthorizationQuery(Set<Long> loginIdList, Set<Long> fileIDList, Set<String> loginConcatFilters) {
				return FDAAAMdmopApi.this.getLoginUserAuthorizationQuery(loginIdList, fileIDList, loginConcatFilters);
			}

			@Override
			protected void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> asyncContextAuthorizerList) {
				FDAAAMdmopApi.this.authorizeDeviceToFileDwnlds(dobj, asyncContextAuthorizerList);
				
			}
			@Override
			protected SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIdList, Set<Long> fileIDList, Set<String> deviceConcatFilters) {
				return FDAAAMdmopApi.this.getAgentAuthorizationQuery(deviceResIdList, fileIDList, deviceConcatFilters);
			}
		};
	}	
	
	@Override
	public String getInternalRedirectPath(String requestPath) {
		String internalURI = null;
		// Apache gets an absolute path under the server home, while nginx and nginxCustom get a
		// path starting at the agent-files folder.
		if("apache".equalsIgnoreCase(SSLCertificateUtil.webServerName)) {
			internalURI = BASE_PATH + requestPath;
		}else if("nginx".equalsIgnoreCase(SSLCertificateUtil.webServerName) || "nginxCustom".equalsIgnoreCase(SSLCertificateUtil.webServerName)) {
			internalURI = File.separator+"agent-files" + requestPath;
		}
		
		// Backslashes become forward slashes. On Windows, a server home of C:\srv and a request
		// path of /a/b give C:/srv/agent-files/a/b.
		internalURI = internalURI.replace("\\", "/");
		return internalURI;
	}

	
	@Override
	public Long getFileId(T t) {
		// The request path is split by getSplitStr, and the resulting segments are handed to the
		// array-based getFileId to extract the id.
		String[] splitRequestUri = getSplitStr(t.getRequestPath());
		return getFileId(splitRequestUri);
	}
	
	@Override
	public boolean needsLoginUserCustomerMappingJoin() {
		// The login-to-customer mapping join is requested only when the server runs in MSP mode.
		return CustomerInfoUtil.getInstance().isMSP();
	}

	public boolean needsRedirectAuth() {
		return false;
	}

	@Override
	public FDAAAutil getFdaaaUtilInstance() {
		return FdAaaOpUtil.getInstance();
	}
	
	@Override
	public String getFilePath(AsyncContextAuthorizer context) {
		return context.getRequestPath();
	}
	
	@Override
	public Object getKey(GroupingKey key) {
		// A null key is returned, so no grouping key is handed to the util for queries that use
		// getKey.
		return null;
	}

}
