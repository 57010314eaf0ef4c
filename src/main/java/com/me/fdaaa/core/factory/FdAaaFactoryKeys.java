/*
 * Holds ENV_API, the factory key under which the environment implementation is resolved.
 */
package com.me.fdaaa.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;

public final class FdAaaFactoryKeys {


	public static final 		    DmFactoryKey<FdAaaEnvAPI> ENV_API= 
			DmFactoryKey.newBuilder(FdAaaEnvAPI.class).setKeyName("ENV_API").build();



}
