/*
 * Agent rebranding image API that names its migration task, maps the mdm/agentrebranding folder of
 * the old webapps tree under MDMConstants.BASE_DIR to the same segments under DOC_BASE_DIRECTORY,
 * and requires redirect authentication. It extends FDAAAMdmopApi directly and supplies its own
 * query join on AgentRebranding rather than the collection-based one.
 */
package com.me.fdaaa.mdmop.img;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FdaaaAgentRebrandImpl;
import com.me.fdaaa.mdmop.FDAAAMdmopApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.mdm.core.MDMConstants;
import com.me.mdm.server.doc.DocMgmtConstants;

import java.io.File;
import java.util.Set;

public class FdaaaOpAgentRebrandImpl<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAMdmopApi<T, V> implements FdaaaAgentRebrandImpl<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMAgentRebrandStaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return DocMgmtConstants.DOC_BASE_DIRECTORY + File.separator + "mdm" + File.separator + "agentrebranding";
    }

    @Override
    public String getOldDirectory() {
        return MDMConstants.BASE_DIR + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "mdm" + File.separator + "agentrebranding";
    }
    
    /**
     * Here the IDs are customer IDs: after the inherited default runs, the AaaLogin branch matches
     * them against AgentRebranding.CUSTOMER_ID, while the other branch joins
     * LoginUserCustomerMapping to AgentRebranding on CUSTOMER_ID, so both branches key on the
     * customer.
     */
    @Override
    public SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> custIDs, Set<String> loginConcatFilters) {
        sq = FdaaaAgentRebrandImpl.super.formatLoginUserAuthorizationQuery(sq, custIDs, loginConcatFilters);
        if (needsLoginUserCustomerMappingJoin()) {
            sq.addJoin(new Join("LoginUserCustomerMapping", "AgentRebranding", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        } else {
            sq.addJoin(new Join("AaaLogin", "AgentRebranding", FDAAAutil.getCriForList(custIDs, Column.getColumn("AgentRebranding", "CUSTOMER_ID")), Join.INNER_JOIN));
        }
        return sq;
    }
    
    @Override
    public boolean needsRedirectAuth() {
        return true;
    }
}
