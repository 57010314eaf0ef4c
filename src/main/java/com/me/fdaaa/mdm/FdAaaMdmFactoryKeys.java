/*
 * Declares the typed factory keys for the eight MDM file-download APIs. FDAAAMdmRegImpl pairs each
 * key with its implementation class, and FdAaaMdmModule attaches each key to URL patterns.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.fdaaa.mdm.app.FDAAAmdmAppImpl;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;
import com.me.fdaaa.mdm.img.FDAAAAppIconAPI;
import com.me.fdaaa.mdm.img.FDAAAKioskImgApi;
import com.me.fdaaa.mdm.img.FDAAAWallpaperImgApi;
import com.me.fdaaa.mdm.img.FDAAAWebclipsImgApi;
import com.me.fdaaa.mdm.img.FdaaaAgentRebrandImpl;
import com.me.fdaaa.mdm.img.FdaaaAssetTagImgApi;

public class FdAaaMdmFactoryKeys {
    /**
     * Each key is built from its API interface class and a key name equal to its field name, so
     * the key's type parameter fixes which classes may be registered against it.
     */
    public static final DmFactoryKey<FDAAAmdmDocImpl> MDM_DOC_API = DmFactoryKey.newBuilder(FDAAAmdmDocImpl.class).setKeyName("MDM_DOC_API").build();
    public static final DmFactoryKey<FDAAAmdmAppImpl> MDM_APP_API = DmFactoryKey.newBuilder(FDAAAmdmAppImpl.class).setKeyName("MDM_APP_API").build();
    public static final DmFactoryKey<FDAAAKioskImgApi> MDM_KIOSK_API = DmFactoryKey.newBuilder(FDAAAKioskImgApi.class).setKeyName("MDM_KIOSK_API").build();
    public static final DmFactoryKey<FDAAAAppIconAPI> MDM_APPICON_API = DmFactoryKey.newBuilder(FDAAAAppIconAPI.class).setKeyName("MDM_APPICON_API").build();
    public static final DmFactoryKey<FDAAAWebclipsImgApi> MDM_WEBCLIPS_API = DmFactoryKey.newBuilder(FDAAAWebclipsImgApi.class).setKeyName("MDM_WEBCLIPS_API").build();
    public static final DmFactoryKey<FdaaaAssetTagImgApi> MDM_ASSETTAG_API = DmFactoryKey.newBuilder(FdaaaAssetTagImgApi.class).setKeyName("MDM_ASSETTAG_API").build();
    public static final DmFactoryKey<FDAAAWallpaperImgApi> MDM_WALLPAPER_API = DmFactoryKey.newBuilder(FDAAAWallpaperImgApi.class).setKeyName("MDM_WALLPAPER_API").build();
    /**
     * The keys are static finals, built once when the class loads and shared by every user.
     */
    public static final DmFactoryKey<FdaaaAgentRebrandImpl> MDM_AGENTREBRAND_API = DmFactoryKey.newBuilder(FdaaaAgentRebrandImpl.class).setKeyName("MDM_AGENTREBRAND_API").build();
}
