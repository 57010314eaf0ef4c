/*
 * Supplies the app-management variant of MDM file-download authorization. Its query builders
 * choose which apps a device or login may fetch, and its default handlers check each authorization
 * request against a DataObject holding rows of the tables those queries select. The queries add
 * the columns the handlers later read, such as MdAppDetails CUSTOMER_ID and MdAppToCollection
 * COLLECTION_ID, so the two sides must change together. Each request that has both ids is
 * completed in a finally block, whether or not it was authorized.
 */
package com.me.fdaaa.mdm.app;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FDAAAMdmImpl;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;
import com.me.mdm.server.apps.constants.AppMgmtConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public interface FDAAAmdmAppImpl<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAMdmImpl<T, W>
{
	/**
	 * Position of the app id in the request URI once it is split; getFileId parses that element.
	 */
	int APP_ID_INDEX = 4;
	List<String> APP_REPO_ALLOWED_EXTENSIONS = Arrays.asList("pkg", "appx", "apk", "ipa", "msi", "plist", "xap","msix","appxbundle","msixbundle");
	
	@Override
	default FdAaaMdmModule getModule() {
		return FdAaaMdmModule.MDM_APP_IMPL;
	}

	@Override
	default SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> fileIDs, Set<String> loginConcatFilters)
	{
		Column loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
		Column appIdCol = Column.getColumn("MdAppDetails", "APP_ID");

		// Builds "loginId|appId" so exact pairs can be matched against loginConcatFilters in one
		// IN clause.
		Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), loginIdCol, "|", appIdCol);
		concatCol.setDataType("CHAR");
		Criteria fileIdCri = FDAAAutil.getCriForList(fileIDs, appIdCol);
		// With zero or one filter, the exact-pair IN is skipped, and rows are limited only by the
		// app-id list and the role match.
		if (loginConcatFilters.size() > 1)
		{
			fileIdCri = fileIdCri.and(new Criteria(concatCol, loginConcatFilters.toArray(new String[0]), QueryConstants.IN));
		}
		// Keeps only logins whose role name matches the *AppMgmt* pattern.
		final Criteria roleCri = new Criteria(Column.getColumn("AaaRole", "NAME"), "*AppMgmt*", QueryConstants.LIKE, false);
		sq.setCriteria(roleCri.and(fileIdCri));
		// APP_ID and CUSTOMER_ID are the columns authorizeLoginToFileDwnlds reads back from
		// MdAppDetails rows.
		sq.addSelectColumn(Column.getColumn("MdAppDetails", "APP_ID"));
		sq.addSelectColumn(Column.getColumn("MdAppDetails", "CUSTOMER_ID"));

		return sq;
	}

	@Override
	default SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIds, Set<Long> fileIds, Set<String> deviceConcatFilters)
	{
		Column appIdCol = Column.getColumn("MdAppToCollection", "APP_ID");
		Column deviceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");
	
		// MARKED_FOR_DELETE false drops profile assignments already flagged for removal.
		Criteria queryCri = FDAAAutil.getCriForList(fileIds, appIdCol).and(FDAAAutil.getCriForList(deviceResIds, deviceIdCol)).and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL));
	
		// The pair filter is added only when both sets hold several ids; with a single device or
		// app, the list criteria already tie each row to that one id. For example, device 5 with
		// apps {1,2} can only return the pairs "5|1" or "5|2".
		if (deviceResIds.size() > 1 && fileIds.size() > 1)
		{
			Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), deviceIdCol, "|", appIdCol);
			concatCol.setDataType("CHAR");
			queryCri = queryCri.and(new Criteria(concatCol, deviceConcatFilters.toArray(new String[0]), QueryConstants.IN));
		}
	
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
		// An app and a device are linked only through the collection: the app's collection must be
		// the collection of a recent profile on that device.
		selectQuery.addJoin(new Join("RecentProfileForResource", "MdAppToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(queryCri);
	
		selectQuery.addSelectColumn(Column.getColumn("MdAppToCollection", "APP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MdAppToCollection", "COLLECTION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));
	
		return selectQuery;
	}

	@Override
	default void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> authRequests)
	{
		Long appId;
		Long deviceResId;
		Column appIdCol = Column.getColumn("MdAppToCollection", "APP_ID");
		Column collIdCol = Column.getColumn("RecentProfileForResource", "COLLECTION_ID");
		Column deviceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");

		for (T t : authRequests)
		{
			try
			{
				appId = t.getFileId();
				deviceResId = t.getDeviceResId();

				// Requests missing either id are skipped without calling complete, because
				// continue runs before the inner try.
				if (appId == null || deviceResId == null)
				{
					continue;
				}

				try
				{
					// Only one MdAppToCollection row is fetched for the app, so only its
					// collection is checked against the device's recent profiles.
					Row appRow = dobj.getRow("MdAppToCollection", new Criteria(appIdCol, appId, QueryConstants.EQUAL));
					if (appRow != null)
					{
						Long collectionId = (Long) appRow.get("COLLECTION_ID");
						if (collectionId != null)
						{
							Criteria cri = new Criteria(collIdCol, collectionId, QueryConstants.EQUAL).and(new Criteria(deviceIdCol, deviceResId, QueryConstants.EQUAL));

							Row recentProfileForResourceRow = dobj.getRow("RecentProfileForResource", cri);
							if (recentProfileForResourceRow != null)
							{
								t.authorize(deviceResId, appId);
							}
						}
					}
				}
				finally
				{
					// Runs even when no row matches; an exception thrown in the lookup is then
					// logged, and the loop moves on to the next request.
					t.complete();
				}
			}
			catch (Exception e)
			{
				FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
			}
		}
	}

	@Override
	default void authorizeLoginToFileDwnlds(DataObject dobj, List<T> authRequests)
	{
		Long appId;
		Long loginId;
		Long curCustId = null;
		Set<Long> loginIds = null;
		Column appIdCol = Column.getColumn("MdAppDetails", "APP_ID");

		for (T t : authRequests)
		{
			try
			{
				appId = t.getFileId();
				loginId = t.getLoginId();

				if (appId == null || loginId == null)
				{
					continue;
				}

				try
				{
					Row appRow = dobj.getRow("MdAppDetails", new Criteria(appIdCol, appId, QueryConstants.EQUAL));
					if (appRow != null)
					{
						Long custId = (Long) appRow.get("CUSTOMER_ID");

						// Login ids are reloaded only when the customer differs from the previous
						// request's customer, so requests grouped by customer reuse one lookup. A
						// null CUSTOMER_ID makes equals throw, which is logged after complete has
						// run.
						if (!custId.equals(curCustId))
						{
							curCustId = custId;
							loginIds = getLoginIdsForCustId(curCustId, dobj);
						}
						if (loginIds != null && loginIds.contains(loginId))
						{
							t.authorize(loginIds, appId, null);
						}
					}
				}
				finally
				{
					t.complete();
				}
			}
			catch (Exception e)
			{
				FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
			}
		}
	}

	@Override
	default Boolean isValidFileExtension(String fileExtension)
	{
		// An exact string match against the app-management extension list, so the case and any
		// leading dot must match its entries.
		if (AppMgmtConstants.APP_MGMT_ALLOWED_EXTENSIONS.contains(fileExtension))
		{
			return true;
		}
		return false;
	}

	@Override
	default Long getFileId(String[] splitRequestUri)
	{
		// For example, a split URI whose fifth element is "42" gives 42; fewer than five elements,
		// or a non-numeric element, throws.
		return Long.valueOf(splitRequestUri[APP_ID_INDEX]);
	}
}
