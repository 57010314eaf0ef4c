/*
 * Points the wallpaper image migration from the mdm/wallpaper folder of the old webapps tree under
 * MDMConstants.BASE_DIR to mdm/wallpaper under DOC_BASE_DIRECTORY, and names its task.
 */
package com.me.fdaaa.mdmop.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.img.FDAAAWallpaperImgApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.mdm.core.MDMConstants;
import com.me.mdm.server.doc.DocMgmtConstants;

import java.io.File;

/**
 * Like the kiosk API, it inherits redirect authentication and the collection-based query from
 * FDAAAmdmOpImgImpl.
 */
public class FDAAAWallpaperOpImgApi<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAmdmOpImgImpl<T, V> implements FDAAAWallpaperImgApi<T, V>{

    @Override
    public String getTaskName() {
        return "migrateMDMWallpaperStaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return DocMgmtConstants.DOC_BASE_DIRECTORY + File.separator + "mdm" + File.separator + "wallpaper";
    }

    @Override
    public String getOldDirectory() {
        return MDMConstants.BASE_DIR + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "mdm" + File.separator + "wallpaper";
    }
    
}
