package com.me.fdaaa.core.asynch;

import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

public class FdAaaTpeId {

	/**
	 * These are fixed executor models for module "fdaaa". Only HELPERS, AUTHORIZE and AUTHENTICATE
	 * set a max partition of 3, which caps how many tasks dynamicSwitchToTpe sends to each of
	 * them.
	 */
	public static final ThreadPoolExecutorModel INIT = ThreadPoolExecutorModel.newBuilder().setTpeName("init").setModuleRank(1).setTpeModuleName("fdaaa").setAllowCoreThreadTimeOut(false).build();
	public static final ThreadPoolExecutorModel HELPERS = ThreadPoolExecutorModel.newBuilder().setModuleRank(2).setMaxPartition(3).setTpeName("helpers").setTpeModuleName("fdaaa").build();
	public static final ThreadPoolExecutorModel AUTHORIZE = ThreadPoolExecutorModel.newBuilder().setModuleRank(3).setMaxPartition(3).setTpeName("authorize").setTpeModuleName("fdaaa").build();
	public static final ThreadPoolExecutorModel AUTHENTICATE = ThreadPoolExecutorModel.newBuilder().setModuleRank(2).setMaxPartition(3).setTpeModuleName("fdaaa").setTpeName("authenticate").build();
	/**
	 * This is read from the environment when the class initializes, so the environment must be
	 * available before this class is first used.
	 */
	public static final ThreadPoolExecutorModel[] VALID_EXECS = FdaaaFactoryProvider.getFdEnv().getExecutorModels();
}
