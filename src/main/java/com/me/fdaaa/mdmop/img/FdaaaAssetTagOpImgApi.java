package com.me.fdaaa.mdmop.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FdaaaAssetTagImgApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;

/**
 * Has no migration directories, yet reuses the agent rebrand task name, so both register under the
 * same task.
 */
public class FdaaaAssetTagOpImgApi<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAmdmOpImgImpl<T, V> implements FdaaaAssetTagImgApi<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMAgentRebrandStaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return null;
    }

    @Override
    public String getOldDirectory() {
        return null;
    }
    
}
