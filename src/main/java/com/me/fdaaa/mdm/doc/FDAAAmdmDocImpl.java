/*
 * Supplies the document variant of MDM file-download authorization. It builds queries that choose
 * which documents a device or login may fetch, then checks each authorization request against the
 * rows of a DataObject. The device query requires a DocumentManagedDeviceRel link whose
 * DocumentManagedDeviceInfo is associated, and the login query requires a ContentMgmt role; both
 * exclude documents whose REPOSITORY_TYPE is 0. It also parses the document id from a download URI
 * and forms agent download URLs by prefixing the server base URL.
 */
package com.me.fdaaa.mdm.doc;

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

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public interface FDAAAmdmDocImpl<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAMdmImpl<T, W>
{
	@Override
	default FdAaaMdmModule getModule() {
		return FdAaaMdmModule.MDM_DOC_IMPL;
	}

	@Override
	default SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIds, Set<Long> fileIds, Set<String> deviceConcatFilters)
	{
		Column docIdCol = Column.getColumn("DocumentDetails", "DOC_ID");
		Column deviceIdCol = Column.getColumn("DocumentManagedDeviceRel", "MANAGEDDEVICE_ID");
		
		// ASSOCIATE true keeps only documents currently associated with the device, and
		// REPOSITORY_TYPE not 0 excludes the documents that the login query also excludes.
		Criteria queryCri = FDAAAutil.getCriForList(fileIds, docIdCol)
									.and(FDAAAutil.getCriForList(deviceResIds, deviceIdCol))
									.and(new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "ASSOCIATE"), true, QueryConstants.EQUAL))
									.and(new Criteria(Column.getColumn("DocumentDetails", "REPOSITORY_TYPE"), 0, QueryConstants.NOT_EQUAL));
		
		// The pair IN is added only when both sets hold more than one id; for example, device 9
		// with docs {3,4} can only match "9|3" or "9|4" without it.
		if (deviceResIds.size() > 1 && fileIds.size() > 1)
		{
			Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), deviceIdCol, "|", docIdCol);
			concatCol.setDataType("CHAR");
			queryCri = queryCri.and(new Criteria(concatCol, deviceConcatFilters.toArray(new String[0]), QueryConstants.IN));
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DocumentManagedDeviceRel"));
		// Both joins are inner joins, so a relation row with no matching DocumentDetails or
		// DocumentManagedDeviceInfo row is dropped.
		selectQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentDetails", new String[] { "DOC_ID" }, new String[] { "DOC_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[] { "DOC_MD_ID" }, new String[] { "DOC_MD_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(queryCri);

		selectQuery.addSelectColumn(Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DocumentManagedDeviceRel", "DOC_MD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DocumentManagedDeviceRel", "MANAGEDDEVICE_ID"));

		return selectQuery;
	}

	@Override
	default SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> fileIDs, Set<String> loginConcatFilters)
	{
		Column loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
		Column docIdCol = Column.getColumn("DocumentDetails", "DOC_ID");

		// Builds "loginId|docId", for example "7|15", to match exact pairs in loginConcatFilters.
		Column concatCol = Column.createFunction(FDAAAutil.getConcatType(), loginIdCol, "|", docIdCol);
		concatCol.setDataType("CHAR");
		Criteria docIDcri = FDAAAutil.getCriForList(fileIDs, docIdCol);
		final Criteria roleCri = new Criteria(Column.getColumn("AaaRole", "NAME"), "*ContentMgmt*", QueryConstants.LIKE, false);
		final Criteria docNotDelCri = new Criteria(Column.getColumn("DocumentDetails", "REPOSITORY_TYPE"), 0, QueryConstants.NOT_EQUAL);
		// With zero or one filter, rows are limited by the doc-id list, the role match and the
		// repository type alone.
		if (loginConcatFilters.size() > 1)
		{
			docIDcri = docIDcri.and(new Criteria(concatCol, loginConcatFilters.toArray(new String[0]), QueryConstants.IN));
		}
		sq.setCriteria(roleCri.and(docIDcri).and(docNotDelCri));
		// DOC_NAME, MIME_TYPE and CUSTOMER_ID are read back by authorizeLoginToFileDwnlds to name
		// the file, pass the mime type and choose the customer's logins.
		sq.addSelectColumn(docIdCol);
		sq.addSelectColumn(Column.getColumn("DocumentDetails", "DOC_NAME"));
		sq.addSelectColumn(Column.getColumn("DocumentDetails", "MIME_TYPE"));
		sq.addSelectColumn(Column.getColumn("DocumentDetails", "CUSTOMER_ID"));
		return sq;
	}

	@Override
	default void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> authRequests)
	{
		Long docId;
		Long deviceResId;
		Column docIdCol = Column.getColumn("DocumentManagedDeviceRel", "DOC_ID");
		Column deviceIdCol = Column.getColumn("DocumentManagedDeviceRel", "MANAGEDDEVICE_ID");
		
		for (T t : authRequests)
		{
			try
			{
				docId = t.getFileId();
				deviceResId = t.getDeviceResId();

				// Requests missing either id are skipped without complete being called, since
				// continue runs before the inner try.
				if (docId == null || deviceResId == null)
				{
					continue;
				}

				try
				{
					// Authorization needs one relation row holding both this document and this
					// device.
					Row row = dobj.getRow("DocumentManagedDeviceRel", new Criteria(docIdCol, docId, QueryConstants.EQUAL).and(new Criteria(deviceIdCol, deviceResId, QueryConstants.EQUAL)));
					if (row != null)
					{
						t.authorize(deviceResId, docId);
					}
				}
				finally
				{
					t.complete();
				}
				t.complete();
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
		Long docId;
		Long loginId;

		Long curCustId = null;
		Set<Long> loginIds = null;

		Column docIdCol = Column.getColumn("DocumentDetails", "DOC_ID");

		for (T t : authRequests)
		{
			try
			{
				docId = t.getFileId();
				loginId = t.getLoginId(); 

				if (docId == null || loginId == null)
				{
					continue;
				}

				try
				{
					Row docRow = dobj.getRow("DocumentDetails", new Criteria(docIdCol, docId, QueryConstants.EQUAL));
					if (docRow != null)
					{
						Long custId = (Long) docRow.get("CUSTOMER_ID");
						String mime = (String) docRow.get("MIME_TYPE");
						String docName = (String) docRow.get("DOC_NAME");
						// The login ids are cached per customer and reloaded only when the
						// customer changes between consecutive requests; a null CUSTOMER_ID throws
						// here, and the exception is logged after complete.
						if (!custId.equals(curCustId))
						{
							curCustId = custId;
							loginIds = getLoginIdsForCustId(curCustId, dobj);
						}
						if (loginIds != null && loginIds.contains(loginId))
						{
							// The file name is set before authorize, so it is already in place
							// when the request is authorized.
							t.setFileName(docName);
							t.authorize(loginId, docId, mime);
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
		if (".cms".contains(fileExtension))
		{
			return true;
		}
		return false;
	}

	@Override
	default Long getFileId(String[] splitRequestUri)
	{
		// Takes element 2 up to its first dot, for example "15.cms" gives 15; an element with no
		// dot makes indexOf return -1, and substring then throws.
		return Long.valueOf(splitRequestUri[2].substring(0, splitRequestUri[2].indexOf(".")));
	}
	
	 @Deprecated
	 default String getAgentDownloadUrl(final String serverBaseUrl, final String docLocationPath, final DataObject dObj) throws Exception
     {
        // Plain concatenation, so the caller must supply any separator between the base URL and
        // the path; dObj is not used.
        return serverBaseUrl + docLocationPath;
     }
	
	/**
	 * Maps each path to serverBaseUrl plus that path; duplicate paths collapse to one entry, an
	 * empty collection yields an empty map, and dObj is not used.
	 */
	default HashMap<String, String> getAgentDownloadUrl(final String serverBaseUrl, Collection<String> filePaths, final DataObject dObj) throws Exception
    {
        HashMap<String, String> agentDwnldUrlsMap = new HashMap<>();

        for (String filePath: filePaths) {
            agentDwnldUrlsMap.put(filePath, (serverBaseUrl + filePath));
        }

        return agentDwnldUrlsMap;
    }
}
