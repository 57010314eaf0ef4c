/*
 * Keeps one FdAaaContext per thread. get returns null until set is called on that thread, and
 * clear removes the thread's context.
 */
package com.me.fdaaa.core;

import java.util.logging.Level;

public final class FdAaaThreadLocale {
    static final ThreadLocal<FdAaaContext> FDC = new ThreadLocal<FdAaaContext>();

    public static void clear() {
        try {
            FDC.remove();
        } catch (Exception e) {
            FDAAAutil.LOGGER.log(Level.SEVERE, null, e);
        }
    }

    public static FdAaaContext get() {
        return FDC.get();
    }

    public static void set(FdAaaContext fdc) {
        FDC.set(fdc);
    }
}
