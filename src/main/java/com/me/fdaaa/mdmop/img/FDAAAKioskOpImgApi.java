/*
 * Points the kiosk image migration from the mdm/kiosk folder of the old webapps tree under
 * MDMConstants.BASE_DIR to mdm/kiosk under DOC_BASE_DIRECTORY, and names its task.
 */
package com.me.fdaaa.mdmop.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FDAAAKioskImgApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.mdm.core.MDMConstants;
import com.me.mdm.server.doc.DocMgmtConstants;

import java.io.File;

/**
 * Redirect authentication and the collection-based authorization query are inherited from
 * FDAAAmdmOpImgImpl.
 */
public class FDAAAKioskOpImgApi<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAmdmOpImgImpl<T, V> implements FDAAAKioskImgApi<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMKioskStaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return DocMgmtConstants.DOC_BASE_DIRECTORY + File.separator + "mdm" + File.separator + "kiosk";
    }

    @Override
    public String getOldDirectory() {
        return MDMConstants.BASE_DIR + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "mdm" + File.separator + "kiosk";
    }
    
}
