/*
 * Authenticates MDM device requests in batches. It also reports which feature modules, thread
 * pools and debug setting the service runs with. For each batch, doGroupAuthentication0 gathers
 * the device UDIDs and tokens and fetches the matching device, enrollment and token rows in one
 * query. processDoResponse then marks each request and returns only the authenticated ones,
 * completing the rest. The module list merges the base list with the MDM modules and is cached in
 * static state shared by all instances once those modules are available.
 */
package com.me.fdaaa.mdmop;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.FdaaaOpType;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.BatchObject;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.asynch.FdAaaTpeId;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.mdm.FdAaaMdmEnvImpl;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.FdaaaMdmUtil;
import com.me.fdaaa.op.FdAaaOpEnvImpl;
import com.me.fdaaa.op.FdAaaOpUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.AsyncContext;

public class FDAAAMdmopImpl<T extends MDMOpAsyncContextAuthorizer,V extends GroupingKey> extends FdAaaOpEnvImpl<T, V> implements FdAaaMdmEnvImpl<T, T, V> {

	private static FdAaaModuleType[] totalModuleAr = null;

	private static final HashSet<FdAaaModuleType> TOTAL_MODULE_LIST =  new HashSet<>();
	
	/**
	 * The array is cached lazily without synchronization, once the MDM modules are in the list;
	 * concurrent first calls may each build it, and the results are equivalent. The argument is
	 * ignored.
	 */
	@Override
	public FdAaaModuleType[] getModules(boolean forUnifiedFilter) {
		
		if (FDAAAMdmopImpl.totalModuleAr == null) {
			Set<FdAaaModuleType> modulesList = getModulesList();
			// Without the MDM modules the base list is answered but not cached.
			if (modulesList != TOTAL_MODULE_LIST) {
				return modulesList.toArray(new FdAaaModuleType[]{});
			}
			// This point is reached only when getModulesList returned the filled shared set, so
			// the cached array always includes the MDM modules.
			FDAAAMdmopImpl.totalModuleAr = modulesList.toArray(new FdAaaModuleType[]{});
		}
		
		return FDAAAMdmopImpl.totalModuleAr;
	}

	@Override
	public Set<FdAaaModuleType> getModulesList() {
		// When the MDM module list is null, nothing is cached, so the list is rebuilt on every
		// call until it becomes available. The set is filled once, by one thread at a time.
		synchronized (TOTAL_MODULE_LIST) {
			if (TOTAL_MODULE_LIST.isEmpty()) {
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "TOTAL_MODULE_LIST is empty");
				FdAaaMdmModule[] ar = FdaaaMdmUtil.getInstance().getMdmFdModules();
				if (ar == null) {
					return super.getModulesList();
				}
				TOTAL_MODULE_LIST.addAll(super.getModulesList());
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "TOTAL_MODULE_LIST : {0}", TOTAL_MODULE_LIST);
				TOTAL_MODULE_LIST.addAll(Arrays.asList(ar));
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "TOTAL_MODULE_LIST : {0}", TOTAL_MODULE_LIST);

			}
		}

		return TOTAL_MODULE_LIST;
	}

	@Override
	public T getAsyncContextAuthorizer(AsyncContext asyncContext, Long requestedAt, Long loginId) {
		// Each request gets a new MDMOpAsyncContextAuthorizer, cast to the generic type.
		return (T) new MDMOpAsyncContextAuthorizer(loginId, asyncContext, requestedAt);
	}

	private List<T> doGroupAuthentication0(final List<T> asyncContextAuthorizerList) throws DataAccessException {
		final StringBuilder sb = new StringBuilder();
		final Set<String> udidList = new HashSet<String>();
		final Set<String> tokenList = new HashSet<String>();
		final Set<String> deviceAuthConcatFilter = new HashSet<String>();

		// Each request adds one entry to each set, so the sets are empty only for an empty batch.
		// That case skips the query and passes a null DataObject to processDoResponse, which then
		// has no requests to look up.
		for (final T t : asyncContextAuthorizerList) {
			final String deviceUdid = t.getDeviceUDID();
			final String deviceToken = t.getDeviceToken();

			udidList.add(deviceUdid);
			tokenList.add(deviceToken);

			// The builder is reused, and clearing it keeps each entry a single UDID|token pair.
			sb.setLength(0);
			sb.append(deviceUdid);
			sb.append("|");
			sb.append(deviceToken);

			deviceAuthConcatFilter.add(sb.toString());
		}

		if (!udidList.isEmpty() && !tokenList.isEmpty()) {
			Criteria queryCri = FDAAAutil.getCriForStrList(udidList, Column.getColumn("ManagedDevice", "UDID")).and(FDAAAutil.getCriForStrList(tokenList, Column.getColumn("DeviceToken", "TOKEN_ENCRYPTED")));

			// The two IN lists alone accept any UDID with any token from the batch. For UDIDs
			// {A,B} and tokens {t1,t2} they would also match A|t2, so the concat filter narrows
			// the result to the requested pairs A|t1 and B|t2. With one UDID or one token, the
			// lists already give exactly the requested pairs.
			if (udidList.size() > 1 && tokenList.size() > 1) {

				final Column udidCol = Column.getColumn("ManagedDevice", "UDID");
				final Column tokenCol = Column.getColumn("DeviceToken", "TOKEN_ENCRYPTED");

				final Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), new Object[] { udidCol, "|", tokenCol });
				concatCol.setDataType("CHAR");

				queryCri = queryCri.and(new Criteria(concatCol, deviceAuthConcatFilter.toArray(new String[] {}), QueryConstants.IN));
			}
			final SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceToken"));
			query.addJoin(new Join("DeviceToken", "EnrollmentRequestToDevice", new String[] { "ENROLLMENT_REQUEST_ID" }, new String[] { "ENROLLMENT_REQUEST_ID" }, Join.INNER_JOIN));
			// ManagedDevice is joined through its RESOURCE_ID, which is matched against
			// MANAGED_DEVICE_ID in the enrollment mapping.
			query.addJoin(new Join("EnrollmentRequestToDevice", "ManagedDevice", new String[] { "MANAGED_DEVICE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

			query.setCriteria(queryCri);

			query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
			query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("DeviceToken", "TOKEN_ENCRYPTED"));

			query.addSelectColumn(Column.getColumn("DeviceToken", "ENROLLMENT_REQUEST_ID"));

			query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"));
			query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"));

			final DataObject dobj = FdAaaOpUtil.get(query, FdaaaOpType.AUTHENTICATE);

			return processDoResponse(dobj, asyncContextAuthorizerList);
		}
		return processDoResponse(null, asyncContextAuthorizerList);
	}

	@Override
	public BatchProcessor<T, T, V> getAuthenticationBatchProcessor(BatchProcessor.Builder<T, T, V> builder) {
		return new BatchProcessor<T, T, V>(builder) {

			@Override
			protected List<T> doBatchProcessing(BatchObject<T, V> batchObject, List<T> asyncContextAuthorizerList) throws Exception {
				// Each batch is authenticated in one query, and the requests returned by
				// doGroupAuthentication0 are the ones that passed.
				return doGroupAuthentication0(asyncContextAuthorizerList);
			}
		};
	}
	
	@Override
	public boolean isDebuggingLogsEnabled(){
		String featureName = "FDAAA_DEBUG_LOGGING";
		MDMFeatureParamsHandler.getInstance();
		HashMap mdmFeatureParamsHash = MDMFeatureParamsHandler.getMDMFeatureParametersFromCache();
		// The result is true only when the cached value's string form is exactly "true", so any
		// other case or spelling counts as disabled.
		if (mdmFeatureParamsHash.containsKey(featureName)) {
			String featureEnabled = String.valueOf(mdmFeatureParamsHash.get(featureName));   //feature param contains string as value
			return featureEnabled!=null && featureEnabled.equals("true");
		}
		return false;
	}
	
	@Override
    public ThreadPoolExecutorModel[] getExecutorModels() {
		// Three executor models are provided: initialization, authentication and authorization.
		return new ThreadPoolExecutorModel[] { FdAaaTpeId.INIT, FdAaaTpeId.AUTHENTICATE, FdAaaTpeId.AUTHORIZE};
	}

	private List<T> processDoResponse(DataObject dobj, List<T> asyncContextAuthorizerList) throws DataAccessException {
		List<T> authenticatedRequests = new ArrayList<>();

		for (T t : asyncContextAuthorizerList) {
			Long deviceResId = null;
			boolean authenticated = false;

			String deviceUDID = t.getDeviceUDID();
			String deviceToken = t.getDeviceToken();

			String doDeviceUDID = null;
			String doDeviceToken = null;

			// Rows are looked up only for requests that have both a non-empty UDID and a non-empty
			// token. The chain goes from the device row by UDID, to the enrollment mapping by
			// resource id, to the token row by enrollment request id.
			if (!DmjUtil.isStringEmpty(deviceUDID) && !DmjUtil.isStringEmpty(deviceToken)) {

				final Row managedDeviceRow = dobj.getRow("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "UDID"), deviceUDID, QueryConstants.EQUAL));

				if (managedDeviceRow != null) {
					deviceResId = managedDeviceRow.getLong("RESOURCE_ID");
					final Row enrollmentRequestToDeviceRow = dobj.getRow("EnrollmentRequestToDevice", new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), deviceResId, QueryConstants.EQUAL));
					final Row deviceTokenRow = dobj.getRow("DeviceToken", new Criteria(Column.getColumn("DeviceToken", "ENROLLMENT_REQUEST_ID"), enrollmentRequestToDeviceRow.getLong("ENROLLMENT_REQUEST_ID"), QueryConstants.EQUAL));

					// The UDID and token handed to authenticate come from the stored rows, not
					// from the request.
					doDeviceUDID = managedDeviceRow.getString("UDID");
					doDeviceToken = deviceTokenRow.getString("TOKEN_ENCRYPTED");

					authenticated = true;
				}
			}

			if (authenticated) {
				t.setDeviceResId(deviceResId);
				t.authenticate(doDeviceUDID, doDeviceToken);
			}
			// The outcome is read back from the request itself. Requests that fail are completed
			// here and left out of the returned list, so only authenticated requests move on.
			if (t.isAuthenticated()) {
				authenticatedRequests.add(t);
			} else {
				t.complete();
			}
		}

		return authenticatedRequests;
	}

}
