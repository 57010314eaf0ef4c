/*
 * Supplies the document-file variant of the op API: a task name, old and new directories that
 * share DOC_FILE_DIRECTORY under OLD_DOC_BASE_DIRECTORY and DOC_BASE_DIRECTORY, and an
 * authorization query narrowed to DocumentDetails.
 */
package com.me.fdaaa.mdmop.doc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;
import com.me.fdaaa.mdmop.FDAAAMdmopApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.mdm.server.doc.DocMgmtConstants;

import java.util.Set;

public class FDAAAmdmOpDocImpl<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAMdmopApi<T, V> implements FDAAAmdmDocImpl<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMstaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return DocMgmtConstants.DOC_BASE_DIRECTORY + DocMgmtConstants.DOC_FILE_DIRECTORY;
    }

    @Override
    public String getOldDirectory() {
         return DocMgmtConstants.OLD_DOC_BASE_DIRECTORY + DocMgmtConstants.DOC_FILE_DIRECTORY;
    }

    /**
     * After the inherited default builds the query, one join is added: LoginUserCustomerMapping on
     * CUSTOMER_ID when needsLoginUserCustomerMappingJoin() is true, otherwise AaaLogin with a
     * criterion from getCriForList matching the given IDs against DocumentDetails.DOC_ID.
     */
    @Override
    public SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> fileIDs, Set<String> loginConcatFilters) {
        sq = FDAAAmdmDocImpl.super.formatLoginUserAuthorizationQuery(sq, fileIDs, loginConcatFilters);
        if (needsLoginUserCustomerMappingJoin()) {
            sq.addJoin(new Join("LoginUserCustomerMapping", "DocumentDetails", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        } else {
            sq.addJoin(new Join("AaaLogin", "DocumentDetails", FDAAAutil.getCriForList(fileIDs, Column.getColumn("DocumentDetails", "DOC_ID")), Join.INNER_JOIN));
        }
        return sq;
    }
}
