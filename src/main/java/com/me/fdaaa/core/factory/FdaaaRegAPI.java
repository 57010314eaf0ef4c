/*
 * Lets a product register its environment class. A subclass names the class in getEnv, and the
 * annotated method pairs it with ENV_API, the key that getFdEnv resolves.
 */
package com.me.fdaaa.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.factory.DmFactoryRegIdentifier;

import java.util.AbstractMap;
import java.util.Map;

public abstract class FdaaaRegAPI implements DmFactoryRegApi{


	
	protected abstract Class<? extends FdAaaEnvAPI>getEnv();

	
	@DmFactoryRegIdentifier
	public Map.Entry<DmFactoryKey<FdAaaEnvAPI>, Class<? extends FdAaaEnvAPI>>  getFdaaEnvAPi()
	{
		return new AbstractMap.SimpleEntry<>(FdAaaFactoryKeys.ENV_API,getEnv());
	}


}
