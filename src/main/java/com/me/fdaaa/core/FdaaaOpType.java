package com.me.fdaaa.core;

/**
 * The kind of query FDAAAutil.handleOpMetrics counts.
 */
public enum FdaaaOpType {
    AUTHORIZE,
    AUTHENTICATE;
}
