/*
 * Web clip image API that names its migration task, maps the mdm/webclips folder of the old
 * webapps tree under MDMConstants.BASE_DIR to mdm/webclips under DOC_BASE_DIRECTORY, and narrows
 * authorization to WebClipPolicies. It extends FDAAAMdmopApi directly instead of
 * FDAAAmdmOpImgImpl, so it states needsRedirectAuth itself and its own query override supplies the
 * WebClipPolicies join.
 */
package com.me.fdaaa.mdmop.img;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FDAAAWebclipsImgApi;
import com.me.fdaaa.mdmop.FDAAAMdmopApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.mdm.core.MDMConstants;
import com.me.mdm.server.doc.DocMgmtConstants;

import java.io.File;
import java.util.Set;

public class FDAAAWebClipsOpImgApi<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAMdmopApi<T, V> implements FDAAAWebclipsImgApi<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMWebclipsStaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return DocMgmtConstants.DOC_BASE_DIRECTORY + File.separator + "mdm" + File.separator + "webclips";
    }

    @Override
    public String getOldDirectory() {
        return MDMConstants.BASE_DIR + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "mdm" + File.separator + "webclips";
    }
    
    /**
     * The IDs passed here are web clip policy IDs: after the inherited default runs, the AaaLogin
     * branch matches them against WebClipPolicies.WEBCLIP_POLICY_ID, while the other branch joins
     * LoginUserCustomerMapping on CUSTOMER_ID.
     */
    @Override
    public SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> policyIds, Set<String> loginConcatFilters) {
        sq = FDAAAWebclipsImgApi.super.formatLoginUserAuthorizationQuery(sq, policyIds, loginConcatFilters);
        if (needsLoginUserCustomerMappingJoin()) {
            sq.addJoin(new Join("LoginUserCustomerMapping", "WebClipPolicies", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        } else {
            sq.addJoin(new Join("AaaLogin", "WebClipPolicies", FDAAAutil.getCriForList(policyIds, Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID")), Join.INNER_JOIN));
        }
        return sq;
    }

    @Override
    public boolean needsRedirectAuth() {
        return true;
    }
}
