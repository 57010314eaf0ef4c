/*
 * Abstract base for image APIs such as kiosk and wallpaper that pairs FDAAAMdmopApi with
 * FDAAAmdmOpImgApi's collection-based query and needs redirect authentication.
 */
package com.me.fdaaa.mdmop.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdmop.FDAAAMdmopApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;

public abstract class FDAAAmdmOpImgImpl<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAMdmopApi<T, V> implements FDAAAmdmOpImgApi<T, V> {

    @Override
    public boolean needsRedirectAuth() {
        return true;
    }
}
