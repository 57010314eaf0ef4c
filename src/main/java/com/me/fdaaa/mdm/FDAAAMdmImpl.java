/*
 * Default MDM helpers for module APIs: splitting a request path into segments after its mdm
 * prefix, and collecting login ids for a customer from a DataObject.
 */
package com.me.fdaaa.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.factory.FDAAAmoduleAPI;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public interface FDAAAMdmImpl<T extends MDMAsyncContextAuthorizer,V extends GroupingKey> extends FDAAAmoduleAPI<T, V> {

    default String[] getSplitStr(String requestPath) {
        // Example: \MDM\docrepository\12\34.cms becomes docrepository, 12, 34.cms. Without mdm/ in
        // the path, indexOf gives -1, so substring starts at 3 and drops the first three
        // characters.
        requestPath = requestPath.toLowerCase().replaceAll("\\\\", "/");
        String baseSplitStr = "mdm/";
        String baseStr = requestPath.substring(requestPath.indexOf(baseSplitStr)+baseSplitStr.length());
        return baseStr.split("/");
    }
    
    Long getFileId(String[] splitStr);

    default Set<Long> getLoginIdsForCustId(Long custID, DataObject dobj) throws DataAccessException {
        Set<Long> loginSet = new HashSet();
        Iterator<Row> iterator;
        if(needsLoginUserCustomerMappingJoin()) {
            // With the join, only AaaLogin rows mapped to custID through DC_USER_ID = USER_ID are
            // read; otherwise every AaaLogin row in dobj is read, whatever its customer.
            iterator = dobj.getRows("AaaLogin", new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), custID, QueryConstants.EQUAL), new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        } else {
            iterator = dobj.getRows("AaaLogin");
        }
        Row row;
        Long key;
        while(iterator.hasNext()) {
            row = iterator.next();
            // The Set keeps each LOGIN_ID once, even when several rows share it.
            key = (Long)row.get("LOGIN_ID");
            loginSet.add(key);
        }
        return loginSet;
    }
}
