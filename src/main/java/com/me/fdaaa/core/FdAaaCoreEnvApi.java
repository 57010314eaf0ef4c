/*
 * Base environment API whose module set holds just GENERIC_MODULE. getModules ignores
 * forUnifiedFilter and returns that set as an array built on the first call. getModulesList
 * returns the set object itself.
 */
package com.me.fdaaa.core;

import com.me.fdaaa.core.factory.FdAaaEnvAPI;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.core.factory.FdaaaCoreModule;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.HashSet;
import java.util.Set;

public abstract class FdAaaCoreEnvApi<T extends AsyncContextAuthorizer, U extends AsyncContextAuthorizer, V extends GroupingKey>
        implements FdAaaEnvAPI<T, U, V> {
    
    /**
     * Array copy of MODULES, built on the first getModules call and returned on every later call.
     */
    private static FdAaaModuleType[] modulesAr = null;

    private static final Set<FdAaaModuleType> MODULES = new HashSet<FdAaaModuleType>() {
        {
            add(FdaaaCoreModule.GENERIC_MODULE);
        }
    };

    @Override
    public FdAaaModuleType[] getModules(boolean forUnifiedFilter) {
        if (modulesAr == null) {
            modulesAr = MODULES.toArray(new FdAaaModuleType[0]);
        }
        return modulesAr;
    }

    @Override
    public Set<FdAaaModuleType> getModulesList() {
        return MODULES;
    }
}
