/*
 * Supplies one built-in module, GENERIC_MODULE. Its URL patterns are not fixed at construction:
 * they are fetched from the environment API on first use and cached in the enum constant.
 */
package com.me.fdaaa.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;

import java.util.regex.Pattern;

public enum FdaaaCoreModule implements  FdAaaModuleType {
	
/**
 * This is the generic module which define the pattern in FdAaaEnvAPI.
 */
		GENERIC_MODULE (null,null);
	
	private Pattern appServerPattern,nonAppServerPattern;
	
	FdaaaCoreModule(Pattern appPattern, Pattern nonAppPattern) 
	{
		this.appServerPattern = appPattern;
		this.nonAppServerPattern = nonAppPattern;
	}
	
	
	@Override
	public DmFactoryKey<?> getKey() 
	{
		//do not need each module unit Key
		return null;
	}

	@Override
	public boolean isMigrationEnabled()
	{
		return false;
	}
	
	@Override
	public Pattern getAppServerPattern()
	{
		// Only GENERIC_MODULE fetches a pattern. If getGenModulePattern returns null, as its
		// default does, the field stays null and the lookup is repeated on every call.
		if(appServerPattern==null&&equals(GENERIC_MODULE)) 
		{
			appServerPattern=FdaaaFactoryProvider.getFdEnv().getGenModulePattern(true);
		}
		return appServerPattern;
	}
	
	@Override
	public Pattern getNonAppServerPattern()
	{
		if(nonAppServerPattern==null&&equals(GENERIC_MODULE)) 
		{
			nonAppServerPattern=FdaaaFactoryProvider.getFdEnv().getGenModulePattern(false);
		}
		return nonAppServerPattern;
	}
	
	

}
