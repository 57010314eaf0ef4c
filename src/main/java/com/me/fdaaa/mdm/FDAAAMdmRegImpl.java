/*
 * Base registration for the MDM file-download APIs. A subclass names one implementation class for
 * each of eight APIs through the abstract getters. Each public method annotated with
 * DmFactoryRegIdentifier then pairs that class with its typed key from FdAaaMdmFactoryKeys. The
 * entry's key and class share the same API type parameter, so a key can only be paired with a
 * class of its own interface. Each call builds a new SimpleEntry and calls the getter again.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryRegIdentifier;
import com.me.fdaaa.core.factory.FdaaaRegAPI;
import com.me.fdaaa.mdm.app.FDAAAmdmAppImpl;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;
import com.me.fdaaa.mdm.img.FDAAAAppIconAPI;
import com.me.fdaaa.mdm.img.FDAAAKioskImgApi;
import com.me.fdaaa.mdm.img.FDAAAWallpaperImgApi;
import com.me.fdaaa.mdm.img.FDAAAWebclipsImgApi;
import com.me.fdaaa.mdm.img.FdaaaAgentRebrandImpl;
import com.me.fdaaa.mdm.img.FdaaaAssetTagImgApi;

import java.util.AbstractMap;
import java.util.Map;

public abstract class FDAAAMdmRegImpl extends FdaaaRegAPI {

    /**
     * A null returned by any getter goes into the entry as is, since SimpleEntry accepts null
     * values.
     */
    protected abstract Class<? extends FDAAAmdmDocImpl> getMdmDocImpl();

    protected abstract Class<? extends FDAAAmdmAppImpl> getMdmAppImpl();

    protected abstract Class<? extends FDAAAAppIconAPI> getMdmAppIconImpl();

    protected abstract Class<? extends FDAAAKioskImgApi> getMdmKioskImgImpl();

    protected abstract Class<? extends FDAAAWebclipsImgApi> getMdmWebClipImgImpl();

    protected abstract Class<? extends FdaaaAssetTagImgApi> getMdmAssetTagImgImpl();
    
    protected abstract Class<? extends FdaaaAgentRebrandImpl> getMdmRebrandImgImpl();

    protected abstract Class<? extends FDAAAWallpaperImgApi> getMdmWallpaperImgImpl();

    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FDAAAmdmDocImpl>, Class<? extends FDAAAmdmDocImpl>> getMdmDocImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_DOC_API, getMdmDocImpl());
    }

    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FDAAAmdmAppImpl>, Class<? extends FDAAAmdmAppImpl>> getMdmAppImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_APP_API, getMdmAppImpl());
    }

    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FDAAAAppIconAPI>, Class<? extends FDAAAAppIconAPI>> getMdmAppIconImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_APPICON_API, getMdmAppIconImpl());
    }

    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FDAAAKioskImgApi>, Class<? extends FDAAAKioskImgApi>> getMdmKioskImgImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_KIOSK_API, getMdmKioskImgImpl());
    }
    
    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FDAAAWebclipsImgApi>, Class<? extends FDAAAWebclipsImgApi>> getMdmWebClipImgImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_WEBCLIPS_API, getMdmWebClipImgImpl());
    }

    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FdaaaAssetTagImgApi>, Class<? extends FdaaaAssetTagImgApi>> getMdmAssetTagImgImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_ASSETTAG_API, getMdmAssetTagImgImpl());
    }

    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FdaaaAgentRebrandImpl>, Class<? extends FdaaaAgentRebrandImpl>> getMdmRebrandImgImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_AGENTREBRAND_API, getMdmRebrandImgImpl());
    }

    /**
     * Wallpaper pairs with MDM_WALLPAPER_API, which FdAaaMdmModule.MDM_WALLPAPER_IMG_IMPL also
     * uses, so the module's path pattern and this class meet through the same key.
     */
    @DmFactoryRegIdentifier
    public Map.Entry<DmFactoryKey<FDAAAWallpaperImgApi>, Class<? extends FDAAAWallpaperImgApi>> getMdmWallpaperImgImpl0() {
        return new AbstractMap.SimpleEntry<>(FdAaaMdmFactoryKeys.MDM_WALLPAPER_API, getMdmWallpaperImgImpl());
    }
}
