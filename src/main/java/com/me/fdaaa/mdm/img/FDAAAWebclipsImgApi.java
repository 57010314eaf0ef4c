/*
 * Authorizes downloads of web clip icons, treating the requested file id as a web clip policy id;
 * getFileId parses it from the second segment of the split request URI. For devices,
 * getAgentAuthorizationQuery builds one batched query that joins the policy through its config
 * relation, config item and collection to each device's recent profile.
 * authorizeDeviceToFileDwnlds then walks the rows of the returned DataObject to decide each
 * request. For logins, formatLoginUserAuthorizationQuery adds role and policy criteria to a
 * caller-supplied query, and authorizeLoginToFileDwnlds maps each policy's customer to its login
 * ids. Every request that passes the null-id check is completed in a finally block, authorized or
 * not.
 */
package com.me.fdaaa.mdm.img;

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

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public interface FDAAAWebclipsImgApi<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAMdmImpl<T, W>
{
    @Override 
    default FdAaaMdmModule getModule()
    {
        return FdAaaMdmModule.MDM_WEB_CLIP_IMG_IMPL;
    }

    @Override
    default public SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIds, Set<Long> webClipsPolicyIds, Set<String> deviceConcatFilters)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WebClipPolicies"));
        Column policyIdCol = Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID");
        Column deviceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");

        query.addJoin(new Join("WebClipPolicies","WebClipToConfigRel", new String[]{"WEBCLIP_POLICY_ID"}, new String[]{"WEBCLIP_POLICY_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("WebClipToConfigRel","ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataItem","CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection","RecentProfileForResource", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"},Join.INNER_JOIN));

        // Builds "deviceId|policyId" as text to compare against the requested pairs in
        // deviceConcatFilters; for example, device 5 and policy 12 give "5|12".
        Column concatCol = Column.createFunction(FDAAAutil.getConcatType(),new Object[]{deviceIdCol,"|", policyIdCol});
        concatCol.setDataType("CHAR");

        Criteria queryCri = FDAAAutil.getCriForList(deviceResIds, deviceIdCol).and(FDAAAutil.getCriForList(webClipsPolicyIds, policyIdCol));
        // With one device or one policy, the two IN lists already fix every pair. With devices
        // {5,6} and policies {12,13}, the lists would also admit 5|13 and 6|12, so the pair filter
        // keeps only the requested combinations.
        if(deviceResIds.size()>1 && webClipsPolicyIds.size()>1)
        {
            queryCri = queryCri.and(new Criteria(concatCol, deviceConcatFilters.toArray(new String[0]), QueryConstants.IN));
        }
        query.setCriteria(queryCri);

        // Every join key is selected so authorizeDeviceToFileDwnlds can follow the policy, config
        // relation, config item, collection and profile rows inside the returned DataObject.
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("WebClipPolicies", "ICON_FILE_NAME"));
        query.addSelectColumn(Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID"));
        query.addSelectColumn(Column.getColumn("WebClipToConfigRel", "WEBCLIP_POLICY_ID"));
        query.addSelectColumn(Column.getColumn("WebClipToConfigRel", "CONFIG_DATA_ITEM_ID"));
        query.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
        query.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));

        return query;
    }

    @Override
    default public void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> authRequests)
    {
        Column policyIdCol = Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID");
        Column configPolicyIdCol = Column.getColumn("WebClipToConfigRel", "WEBCLIP_POLICY_ID");
        Column configDataIdCol = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID");
        Column collToResCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");
        Column resToCollCol = Column.getColumn("RecentProfileForResource", "COLLECTION_ID");

        for (T t : authRequests)
        {
            try
            {
                Long policyId = t.getFileId();
                Long deviceResId = t.getDeviceResId();

                // Requests with a missing id are skipped before the inner try, so they are neither
                // authorized nor completed here.
                if (policyId == null || deviceResId == null)
                {
                    continue;
                }

                try
                {
                    // All lookups read the prefetched DataObject, not the database. A policy
                    // missing from it leaves the request completed but unauthorized.
                    Row webClipsRow = dobj.getRow("WebClipPolicies", new Criteria(policyIdCol, policyId, QueryConstants.EQUAL));
                    if (webClipsRow == null)
                    {
                        continue;
                    }

                    // The policy may sit in several profiles, so every config and collection row
                    // is followed until one reaches the device.
                    Iterator<Row> webclipToConfigRels = dobj.getRows("WebClipToConfigRel", new Criteria(configPolicyIdCol, policyId, QueryConstants.EQUAL));
                    configRels:
                    while (webclipToConfigRels.hasNext())
                    {
                        Row webclipToConfigRel = webclipToConfigRels.next();
                        Long configItemId = (Long) webclipToConfigRel.get("CONFIG_DATA_ITEM_ID");
                        Row configDataItemRow = dobj.getRow("ConfigDataItem", new Criteria(Column.getColumn("ConfigDataItem","CONFIG_DATA_ITEM_ID"), configItemId, QueryConstants.EQUAL));
                        // A relation whose config item was not fetched is skipped, and the next
                        // relation is tried.
                        if(configDataItemRow == null)
                        {
                            continue;
                        }
                        Long configDataId = (Long) configDataItemRow.get("CONFIG_DATA_ID");

                        Iterator<Row> configDataRows = dobj.getRows("CfgDataToCollection", new Criteria(configDataIdCol, configDataId, QueryConstants.EQUAL));
                        while (configDataRows.hasNext())
                        {
                            Row configDataRow = configDataRows.next();
                            Long collId = (Long) configDataRow.get("COLLECTION_ID");

                            // Collection and device must match in the same profile row, which ties
                            // this collection to the requesting device rather than to any device.
                            Row collToResRow = dobj.getRow("RecentProfileForResource", new Criteria(resToCollCol, collId, QueryConstants.EQUAL).and(new Criteria(collToResCol, deviceResId, QueryConstants.EQUAL)));
                            if(collToResRow == null)
                            {
                                continue;
                            }

                            // The labeled break leaves both loops after the first matching
                            // collection, so authorize is called at most once per request.
                            t.authorize(deviceResId, policyId);
                            break configRels;
                        }
                    }
                }                
                finally
                {
                    // complete runs whether the loops finish, break, skip or throw.
                    t.complete();
                }
            }
            catch (Exception e)
            {
                // A failure on one request is logged, and the loop continues with the next.
                FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    @Override
    default public void authorizeLoginToFileDwnlds(DataObject dobj, List<T> authRequests)
    {
        // These persist across iterations and are compared only with the previous request's
        // customer. So customers in the order A, B, A cause three getLoginIdsForCustId calls,
        // while A, A, B cause two.
        Long curCustId = null;
        Set<Long>loginIds = null;

        Column policyIdCol = Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID");

        for (T t : authRequests)
        { 
            try
            {
                Long policyId = t.getFileId();
                Long loginId = t.getLoginId();

                if (policyId == null || loginId == null)
                {
                    continue;
                }

                try
                {
                    Row policyRow = dobj.getRow("WebClipPolicies", new Criteria(policyIdCol, policyId, QueryConstants.EQUAL));
                    // CUSTOMER_ID is one of the columns formatLoginUserAuthorizationQuery selects.
                    // If the policy row or its customer is absent, the resulting exception is
                    // logged by the outer catch after complete has run.
                    Long custId = (Long) policyRow.get("CUSTOMER_ID");

                    // to optimize db calls.. if multiple policies sent are of same customer, then loop will get loginids only for 1st policy
                    if(!custId.equals(curCustId))
                    {
                        curCustId = custId;
                        loginIds = this.getLoginIdsForCustId(curCustId, dobj);
                    }

                    // The full login-id set of the policy's customer is passed, with a null third
                    // argument.
                    t.authorize(loginIds,policyId,null);
                }
                finally
                {
                    t.complete();
                }
            }
            catch(Exception e)
            {
                FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    @Override
    default SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> policyIDs, Set<String> loginConcatFilters)
    {
        Column loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");

        Column policyIdCol = Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID");
        // Builds "loginId|policyId" text for the pair filter below; for example, login 3 and
        // policy 12 give "3|12".
        Column concatCol = Column.createFunction(FDAAAutil.getConcatType(),new Object[]{loginIdCol,"|", policyIdCol});
        concatCol.setDataType("CHAR");

        Criteria policyIdCri = FDAAAutil.getCriForList(policyIDs, policyIdCol);
        // Only logins whose role name matches MDM_Configurations_* pass, and this role criteria is
        // ANDed with the policy criteria.
        Criteria roleCri = new Criteria(Column.getColumn("AaaRole", "NAME"),"MDM_Configurations_*",QueryConstants.LIKE,false);

        // The "loginId|policyId" pair filter is added only when more than one pair is requested;
        // one pair is already fixed by the id list and the caller's query.
        if(loginConcatFilters.size()>1)
        {
            policyIdCri = policyIdCri.and(new Criteria(concatCol, loginConcatFilters.toArray(new String[0]), QueryConstants.IN));
        }
        sq.setCriteria(roleCri.and(policyIdCri));

        // Policy id and CUSTOMER_ID are selected so authorizeLoginToFileDwnlds can find each
        // policy row and its customer.
        sq.addSelectColumn(policyIdCol);
        sq.addSelectColumn(Column.getColumn("WebClipPolicies", "CUSTOMER_ID"));

        return sq;
    }

    /**
     * A non-numeric second segment makes Long.valueOf throw NumberFormatException, and a URI with
     * fewer than two segments throws ArrayIndexOutOfBoundsException.
     */
    @Override
    default Long getFileId(String[] splitRequestUri)
    {
        return Long.valueOf(splitRequestUri[1]);
    }

}
