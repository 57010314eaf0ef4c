/*
 * Map key whose equality is based on value, so requests built from the same arguments land in the
 * same group. Nulls are dropped, so GroupingKey(1, null, 2) equals GroupingKey(1, 2). The hash is
 * computed once in the constructor. Nested Object[] arguments are hashed and compared element by
 * element rather than by identity.
 */
package com.me.fdaaa.core;

import java.util.ArrayList;

//key built from the non-null request arguments
//used in map's used in getBatchObjectList
public class GroupingKey {
    private final int hashcode;
    private final Object[] args;

    public GroupingKey(Object... args) {
        ArrayList<Object> nonNullList = new ArrayList<Object>();
        if (args != null && args.length > 0) {
            for (Object arg : args) {
                addNonNullItems(nonNullList, arg);
            }
        }
        this.args = nonNullList.toArray();
        this.hashcode = getHashCode(this.args);
    }

    private void addNonNullItems(ArrayList<Object> nonNullList, Object obj) {
        if (obj != null) {
            nonNullList.add(obj);
        }
    }

    /**
     * A 31-based fold that recurses into nested arrays; for args {1, 2} it gives (1*31+1)*31+2 =
     * 994.
     */
    private int getHashCode(final Object[] args) {
        int result = 1;
        int prime = 31;
        for (Object arg : args) {
            int hashCode;
            if (arg instanceof Object[]) {
                hashCode = getHashCode((Object[]) arg);
            } else {
                hashCode = arg.hashCode();
            }
            result = result * prime + hashCode;
        }
        return result;
    }

    /**
     * Returns the internal array, not a copy, so its elements should not be replaced.
     */
    public Object[] getArgs() {
        return args;
    }

    @Override
    public final int hashCode() {
        return hashcode;
    }

    /**
     * Needs equal lengths and the exact same runtime class at each position. Nested arrays are
     * compared recursively, and all other elements with equals.
     */
    private boolean isEqualArray(Object[] ar1, Object[] ar2) {
        if (ar1.length == ar2.length) {
            int len = ar1.length;
            for (int i = 0; i < len; i++) {
                if (!ar1[i].getClass().equals(ar2[i].getClass())) {
                    return false;
                }
                if (ar1[i] instanceof Object[]) {
                    boolean isSubArrayEqual = isEqualArray((Object[]) ar1[i], (Object[]) ar2[i]);
                    if (!isSubArrayEqual) {
                        return false;
                    }
                } else if (!ar1[i].equals(ar2[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof GroupingKey) {
            final Object[] objArgs = ((GroupingKey) obj).args;
            return isEqualArray(args, objArgs);
        }
        return false;
    }
}
