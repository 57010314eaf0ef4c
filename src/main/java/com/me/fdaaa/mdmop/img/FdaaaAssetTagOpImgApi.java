package com.me.fdaaa.mdmop.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FdaaaAssetTagImgApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;

/**
 * Has no migration directories of its own (its images live in the wallpaper folder), so its task
 * only removes its parameter.
 */
public class FdaaaAssetTagOpImgApi<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAmdmOpImgImpl<T, V> implements FdaaaAssetTagImgApi<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMAssetTagStaticFiles";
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
