package com.me.fdaaa.mdm.img;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.MDMAsyncContextAuthorizer;

/**
 * Kiosk images are keyed by collection id and use the image API's collection based checks.
 */
public interface FDAAAKioskImgApi<T extends MDMAsyncContextAuthorizer, W extends GroupingKey> extends FDAAAmdmImgAPI<T, W>
{
    /**
     * Only the module type is fixed here, and every other method comes from FDAAAmdmImgAPI.
     */
    @Override
    default FdAaaMdmModule getModule()
    {
        return FdAaaMdmModule.MDM_KIOSK_IMG_IMPL;
    }
}
