/*
 * Binds app icon handling to its module and accepts a file extension only when it equals an entry
 * of a fixed list exactly. For example, "JPG" and "jpg" pass, but "Jpg" and a null extension do
 * not.
 */
package com.me.fdaaa.mdm.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;
import com.me.fdaaa.mdm.app.FDAAAmdmAppImpl;

import java.util.Arrays;
import java.util.List;

public interface FDAAAAppIconAPI<T extends MDMAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAmdmAppImpl<T, V>
{
    /**
     * Matching is case-sensitive, so each accepted casing needs its own entry.
     */
    static final List<String> APP_ICON_ALLOWED_EXTENSIONS = Arrays.asList("PNG", "png", "xcf", "raw", "webp", "jxl","bmp", "xbmf", "jpeg", "JPEG", "pct", "psp", "jpg", "JPG", "pjp", "pjpeg", "jfif", "svg", "jpe", "svgz", "ico", "tiff", "tif", "drw", "ai", "gif");

    @Override
    default FdAaaMdmModule getModule()
    {
        return FdAaaMdmModule.MDM_APP_ICON_IMPL;
    }

    @Override
    default Boolean isValidFileExtension(String fileExtension)
    {
        if (APP_ICON_ALLOWED_EXTENSIONS.contains(fileExtension))
        {
            return true;
        }
        return false;
    }
}
