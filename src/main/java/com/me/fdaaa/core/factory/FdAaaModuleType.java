package com.me.fdaaa.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;

import java.util.regex.Pattern;

/**
 * The Interface FdAaaModuleType.
 *
 */
public interface FdAaaModuleType {

    /**
     * Name.
     *
     * @return the string
     */
    String name();

    /**
     * Gets the key.
     *
     * @return the key
     */
    DmFactoryKey<?> getKey();

    /**
     * Checks if is migration enabled.
     *
     * @return true, if is migration enabled
     */
    boolean isMigrationEnabled();

    /**
     * Gets the app server pattern.
     *
     * @return the app server pattern
     */
    Pattern getAppServerPattern();

    /**
     * Gets the non app server pattern.
     *
     * @return the non app server pattern
     */
    Pattern getNonAppServerPattern();

    /**
     * Do custom check.
     *
     * @param srwRequestUri the srw request uri
     * @return true, if successful
     */
    default boolean doCustomCheck(String srwRequestUri) 
    {
        // By default no custom check applies, so the method returns false for every request URI.
        return false;
    }

}
