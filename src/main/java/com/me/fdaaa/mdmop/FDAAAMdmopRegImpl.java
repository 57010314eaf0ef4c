/*
 * Binds the on-premise variants into the registration hooks of FDAAAMdmRegImpl. Each overridden
 * getter returns a class object rather than an instance, so the base class decides when and how
 * those classes are created and used. The getters narrow their return types to the on-premise
 * image, document, app and environment classes.
 */
package com.me.fdaaa.mdmop;

import com.me.fdaaa.core.FileMigrator;
import com.me.fdaaa.mdm.FDAAAMdmRegImpl;
import com.me.fdaaa.mdm.app.FDAAAmdmAppImpl;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;
import com.me.fdaaa.mdmop.app.FDAAAmdmOpAppImpl;
import com.me.fdaaa.mdmop.doc.FDAAAmdmOpDocImpl;
import com.me.fdaaa.mdmop.img.FDAAAKioskOpImgApi;
import com.me.fdaaa.mdmop.img.FDAAAOpAppIconImpl;
import com.me.fdaaa.mdmop.img.FDAAAWallpaperOpImgApi;
import com.me.fdaaa.mdmop.img.FDAAAWebClipsOpImgApi;
import com.me.fdaaa.mdmop.img.FdaaaAssetTagOpImgApi;
import com.me.fdaaa.mdmop.img.FdaaaOpAgentRebrandImpl;

public final class FDAAAMdmopRegImpl extends FDAAAMdmRegImpl {
	@Override
	protected Class<? extends FDAAAMdmopImpl> getEnv() {
		return FDAAAMdmopImpl.class;
	}

	@Override
	protected Class<? extends FDAAAmdmDocImpl> getMdmDocImpl() {
		return FDAAAmdmOpDocImpl.class;
	}

	@Override
	protected Class<? extends FDAAAmdmAppImpl> getMdmAppImpl() {
		return FDAAAmdmOpAppImpl.class;
	}

	@Override
	protected Class<? extends FDAAAOpAppIconImpl> getMdmAppIconImpl() {
		return FDAAAOpAppIconImpl.class;
	}

	@Override
	protected Class<? extends FDAAAKioskOpImgApi> getMdmKioskImgImpl() {
		return FDAAAKioskOpImgApi.class;
	}

	@Override
	protected Class<? extends FDAAAWebClipsOpImgApi> getMdmWebClipImgImpl() {
		return FDAAAWebClipsOpImgApi.class;
	}

	@Override
	protected Class<? extends FdaaaAssetTagOpImgApi> getMdmAssetTagImgImpl() {
		return FdaaaAssetTagOpImgApi.class;
	}

	@Override
	protected Class<? extends FdaaaOpAgentRebrandImpl> getMdmRebrandImgImpl() {
		return FdaaaOpAgentRebrandImpl.class;
	}

	@Override
	protected Class<? extends FDAAAWallpaperOpImgApi> getMdmWallpaperImgImpl() {
		return FDAAAWallpaperOpImgApi.class;
	}

	/**
	 * Unlike the getters, this does real work: it calls migrateFiles on the shared FileMigrator
	 * instance and nothing else.
	 */
	public void register() {
		FileMigrator.getInstance().migrateFiles();
	}
}
