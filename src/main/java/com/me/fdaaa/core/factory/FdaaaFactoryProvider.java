/*
 * Resolves module and environment implementations through DmFactoryProvider by factory key. The
 * casts are unchecked, so the caller's target type decides T.
 */
package com.me.fdaaa.core.factory;

import com.me.dmj.core.factory.DmFactoryProvider;

/**
 * Provides the registered module and environment implementations.
 */
public final class  FdaaaFactoryProvider {
	
	private FdaaaFactoryProvider() 
	{
	
	}

	
	public static<T extends FDAAAmoduleAPI> T getFDAAAmoduleImpl(FdAaaModuleType fdAaaModuleType)
	{
			return (T) DmFactoryProvider.getSingleImplClassInstance(fdAaaModuleType.getKey());
		
	}

	public static<T extends FdAaaEnvAPI> T getFdEnv()
	{
		return (T) DmFactoryProvider.getSingleImplClassInstance(FdAaaFactoryKeys.ENV_API);
	}
}
