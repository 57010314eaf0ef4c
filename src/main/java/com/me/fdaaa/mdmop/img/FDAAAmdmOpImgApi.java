/*
 * Default authorization query for image APIs that implement this interface, such as those built on
 * FDAAAmdmOpImgImpl, scoping images through their collection's customer relation.
 */
package com.me.fdaaa.mdmop.img;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FDAAAmdmImgAPI;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;

import java.util.Set;

public interface FDAAAmdmOpImgApi<T extends MDMOpAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAmdmImgAPI<T, W>{
   
    /**
     * The inherited default runs first; then LoginUserCustomerMapping joins CollnToCustomerRel on
     * CUSTOMER_ID, or else AaaLogin joins it with a criterion matching the given IDs against
     * COLLECTION_ID, so the IDs are collection IDs.
     */
    @Override
    default SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> fileIDs, Set<String> loginConcatFilters) {
        sq = FDAAAmdmImgAPI.super.formatLoginUserAuthorizationQuery(sq, fileIDs, loginConcatFilters);
        if (needsLoginUserCustomerMappingJoin()) {
            sq.addJoin(new Join("LoginUserCustomerMapping", "CollnToCustomerRel", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        } else {
            sq.addJoin(new Join("AaaLogin", "CollnToCustomerRel", FDAAAutil.getCriForList(fileIDs, Column.getColumn("CollnToCustomerRel", "COLLECTION_ID")), Join.INNER_JOIN));
        }
        return sq;
    }
}
