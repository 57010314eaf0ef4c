package com.me.fdaaa.core.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.asynch.BatchProcessor;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.List;
import java.util.Set;

/**
 * The contract of one file download module: how a request's file id is read, which queries
 * authorize a batch of devices and logins, and how the results are applied.
 *
 * @param <T> the authorizer type of the module's requests
 * @param <V> the grouping key type
 */
public interface FDAAAmoduleAPI<T extends AsyncContextAuthorizer, V extends GroupingKey> {

	/**
	 * Each implementation names the single module it serves, as kiosk images return
	 * MDM_KIOSK_IMG_IMPL.
	 */
	FdAaaModuleType getModule();

	Long getFileId(T t);

	/**
	 * Moves the module's static files to their new folder; modules without files to move do
	 * nothing.
	 */
	default void migrate() {
	}

	/**
	 * The returned batch is run with processData, and it answers each request in the builder's
	 * groups.
	 */
	BatchProcessor<T, T, V> doGroupAuthorization(BatchProcessor.Builder<T, T, V> builder);

	SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIds, Set<Long> fileIds, Set<String> deviceConcatFilters);

	void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> authRequests);

	void authorizeLoginToFileDwnlds(DataObject dobj, List<T> authRequests);

	SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> fileIDs, Set<String> loginConcatFilters);

	/**
	 * The requested logins with their roles (and, where logins map to customers, their customer
	 * mapping), narrowed by the module's formatter. The formatter replaces the criteria, so the
	 * login ids are added after it.
	 */
	default SelectQuery getLoginUserAuthorizationQuery(Set<Long> loginIdList, Set<Long> fileIDList, Set<String> loginConcatFilters) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		// These are inner joins, so a login without any role row is absent from the result and
		// cannot be authorized.
		sq.addJoin(new Join("AaaLogin", "AaaLoginRole", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaLoginRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		// When the mapping is joined, a login with no customer mapping row also drops out of the
		// result.
		if (needsLoginUserCustomerMappingJoin()) {
			sq.addJoin(new Join("AaaLogin", "LoginUserCustomerMapping", new String[] { "USER_ID" }, new String[] { "DC_USER_ID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));
			sq.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
		}
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		// The formatter may hand back a different query, and only the returned one is used from
		// here on.
		sq = formatLoginUserAuthorizationQuery(sq, fileIDList, loginConcatFilters);
		// The formatter must leave non-null criteria, since and is called on them directly.
		sq.setCriteria(sq.getCriteria().and(FDAAAutil.getCriForList(loginIdList, Column.getColumn("AaaLogin", "LOGIN_ID"))));
		return sq;
	}

	/**
	 * Only modules whose files are found by path grant access here; the others deny.
	 */
	default boolean authorizeWithFilePath(Long deviceID, String filePath, GroupingKey key) {
		return false;
	}

	/**
	 * Only modules whose files are served by the module itself write them; the others have
	 * nothing to serve and close the request.
	 */
	default void serveFileAsynchronously(T asyncContextAuthorizer) {
		// The request must be closed even when nothing is written, because an async request that
		// is never completed stays open until the container's timeout.
		asyncContextAuthorizer.completeAsyncContext();
	}

	/**
	 * The module's URL pattern already fixes the extension unless the module checks it here.
	 */
	default Boolean isValidFileExtension(String fileExtension) {
		return true;
	}

	boolean needsLoginUserCustomerMappingJoin();

	FDAAAutil getFdaaaUtilInstance();

	String getFilePath(AsyncContextAuthorizer context);

	Object getKey(GroupingKey key);
}
