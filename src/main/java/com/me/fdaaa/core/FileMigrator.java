/*
 * Runs migration for each environment module that has migration enabled. It looks up the module's
 * implementation through FdaaaFactoryProvider and calls migrate on it. Modules with no
 * implementation are skipped. An exception from any module is logged and stops the loop, so the
 * modules after it are not migrated.
 */
package com.me.fdaaa.core;

import com.me.fdaaa.core.factory.FDAAAmoduleAPI;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import java.util.logging.Level;

public class FileMigrator {

    private static FileMigrator fileMigrator = null;

    public static FileMigrator getInstance() {
        if (fileMigrator == null) {
            fileMigrator = new FileMigrator();
        }
        return fileMigrator;
    }

    public void migrateFiles() {
        try {
            // Uses the module list meant for calls outside the unified filter.
            final FdAaaModuleType[] moduleTypes = FdaaaFactoryProvider.getFdEnv().getModules(false);
            for (final FdAaaModuleType moduleType : moduleTypes) {
                if (moduleType.isMigrationEnabled()) {
                    final FDAAAmoduleAPI<? extends AsyncContextAuthorizer, ? extends GroupingKey> impl = FdaaaFactoryProvider.getFDAAAmoduleImpl(moduleType);
                    if (impl != null) {
                        impl.migrate();
                    }
                }
            }
        } catch (Exception ex) {
            FDAAAutil.LOGGER.log(Level.SEVERE, null, ex);
        }
    }
}
