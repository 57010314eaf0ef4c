/*
 * App icon variant of the app file API that inherits serving and the MdAppDetails query from
 * FDAAAmdmOpAppImpl, returns null for both directories and reports that redirect authentication is
 * needed.
 */
package com.me.fdaaa.mdmop.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.img.FDAAAAppIconAPI;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.fdaaa.mdmop.app.FDAAAmdmOpAppImpl;

public class FDAAAOpAppIconImpl<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAmdmOpAppImpl<T, V> implements FDAAAAppIconAPI<T, V>{

    @Override
    public String getTaskName() {
        return "migrateAppIconFiles";
    }

    @Override
    public String getNewDirectory() {
        return null;
    }

    @Override
    public String getOldDirectory() {
        return null;
    }

    /**
     * Takes getModule from FDAAAAppIconAPI's default explicitly.
     */
    @Override
    public FdAaaMdmModule getModule() {
        return FDAAAAppIconAPI.super.getModule();
    }

    @Override
    public boolean needsRedirectAuth() {
        return true;
    }
}
