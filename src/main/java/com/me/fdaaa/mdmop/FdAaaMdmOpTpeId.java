/*
 * Declares the "sfd_cleanup" thread pool model in the fdaaa module, which sweeps expired
 * short-lived download redirects, with core thread timeout enabled.
 */
package com.me.fdaaa.mdmop;

import com.me.dmj.core.asynch.ThreadPoolExecutorModel;

public class FdAaaMdmOpTpeId {
	public static final ThreadPoolExecutorModel SFD_CLEAN_UP=ThreadPoolExecutorModel.newBuilder()
			.setTpeName("sfd_cleanup")
			.setTpeModuleName("fdaaa")
			.setAllowCoreThreadTimeOut(true)
			.build();
}
