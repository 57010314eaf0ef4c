/*
 * Authorizes image downloads whose file id is a collection id. A device qualifies when its recent
 * profile holds that collection; a login qualifies when the collection is mapped to a customer,
 * whose login ids are then passed on. getAgentAuthorizationQuery and
 * formatLoginUserAuthorizationQuery build the batched queries, and the two authorize methods
 * decide each request from the resulting DataObject. A device without a direct collection match is
 * handed to a second authorize overload, along with this interface and the request's file path.
 * Each request that passes the null checks is completed in a finally block.
 */
package com.me.fdaaa.mdm.img;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FDAAAMdmImpl;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public interface FDAAAmdmImgAPI<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAMdmImpl<T, W>
{
    @Override
    default public SelectQuery getAgentAuthorizationQuery(Set<Long> deviceResIds, Set<Long> collIds, Set<String> deviceConcatFilters)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        Column colIdCol = Column.getColumn("RecentProfileForResource", "COLLECTION_ID");
        Column deviceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");
        // Builds "deviceId|collectionId" text, for example "5|30", for the pair filter.
        Column concatCol = Column.createFunction(FDAAAutil.getConcatType(),new Object[]{deviceIdCol,"|", colIdCol});
        concatCol.setDataType("CHAR");

        Criteria queryCri = FDAAAutil.getCriForList(collIds, colIdCol).and(FDAAAutil.getCriForList(deviceResIds, deviceIdCol));
        // The pair filter is needed only when both sets hold several ids. Otherwise devices {5,6}
        // and collections {30,31} would also match 5|31 and 6|30.
        if(deviceResIds.size()>1 && collIds.size()>1)
        {
            queryCri = queryCri.and(new Criteria(concatCol, deviceConcatFilters.toArray(new String[0]), QueryConstants.IN));
        }
        query.setCriteria(queryCri);
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));

        return query;
    }

    @Override
    default public void authorizeDeviceToFileDwnlds(DataObject dobj, List<T> authRequests)
    {
        Column imgIdCol = Column.getColumn("RecentProfileForResource", "COLLECTION_ID");
        Column deviceIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");

        for (T t : authRequests)
        {
            try
            {
                Long imgId = t.getFileId();
                Long deviceResId = t.getDeviceResId();

                // A null DataObject makes every request skip here, so none is authorized or
                // completed by this method.
                if (imgId == null || deviceResId == null || dobj == null)
                {
                    continue;
                }

                try
                {
                    // Looks in the prefetched DataObject for a profile row that holds both the
                    // requested collection and the device.
                    Row row = dobj.getRow("RecentProfileForResource", (new Criteria(imgIdCol, imgId, QueryConstants.EQUAL)).and(new Criteria(deviceIdCol, deviceResId, QueryConstants.EQUAL)));
                    if (row != null)
                    {
                        t.authorize(deviceResId, imgId);
                    }
                    else
                    {
                        // Without that row, the request, this interface and the path from
                        // getFilePath go to another authorize overload, which settles the outcome.
                        t.authorize(deviceResId, this, this.getFilePath(t), t);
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
    default public void authorizeLoginToFileDwnlds(DataObject dobj, List<T> authRequests)
    {
        // Cached across iterations and reloaded only when the customer differs from the previous
        // request's, so requests grouped by customer need fewer lookups.
        Long curCustId = null;
        Set<Long>loginIds = null;

        Column imgIdCol = Column.getColumn("CollnToCustomerRel", "COLLECTION_ID");

        for (T t : authRequests)
        { 
            try
            {
                Long imgId = t.getFileId();
                Long loginId = t.getLoginId();

                if (imgId == null || loginId == null)
                {
                    continue;
                }

                try
                {
                    Row imgRow = dobj.getRow("CollnToCustomerRel", new Criteria(imgIdCol, imgId, QueryConstants.EQUAL));
                    // A collection without a customer mapping in dobj gets no authorize call and
                    // is only completed.
                    if(imgRow != null)
                    {
                        Long custId = (Long) imgRow.get("CUSTOMER_ID");

                        // to optimize db calls.. if multiple policies sent are of same customer, then loop will get loginids only for 1st policy
                        if(!custId.equals(curCustId))
                        {
                            curCustId = custId;
                            loginIds = this.getLoginIdsForCustId(curCustId, dobj);
                        }

                        t.authorize(loginIds,imgId,null);
                    }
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
    default SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> collectionIDs, Set<String> loginConcatFilters)
    {
        Column loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");

        Column collIdCol = Column.getColumn("CollnToCustomerRel", "COLLECTION_ID");
        Column concatCol = Column.createFunction(FDAAAutil.getConcatType(),new Object[]{loginIdCol,"|", collIdCol});
        concatCol.setDataType("CHAR");

        Criteria imgIdCri = FDAAAutil.getCriForList(collectionIDs, collIdCol);
        // Restricts to logins whose role name matches MDM_Configurations_*, ANDed with the
        // collection criteria.
        Criteria roleCri = new Criteria(Column.getColumn("AaaRole", "NAME"),"MDM_Configurations_*",QueryConstants.LIKE,false);

        // With more than one requested pair, the "loginId|collectionId" filter, for example
        // "3|30", removes combinations nobody asked for.
        if(loginConcatFilters.size()>1)
        {
            imgIdCri = imgIdCri.and(new Criteria(concatCol, loginConcatFilters.toArray(new String[0]), QueryConstants.IN));
        }
        sq.setCriteria(roleCri.and(imgIdCri));

        // CUSTOMER_ID and COLLECTION_ID are selected for the CollnToCustomerRel lookup in
        // authorizeLoginToFileDwnlds.
        sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
        sq.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));

        return sq;
    }

    /**
     * A non-numeric second segment makes Long.valueOf throw NumberFormatException, and a URI with
     * fewer than two segments throws ArrayIndexOutOfBoundsException.
     */
    @Override
    default Long getFileId(String[] splitRequestUri)
    {
        // the file id is the second segment of the split request URI
        return Long.valueOf(splitRequestUri[1]);
    }
}
