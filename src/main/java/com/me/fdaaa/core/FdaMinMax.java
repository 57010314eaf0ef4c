package com.me.fdaaa.core;

/**
 * The smallest and largest id of a collection, as found by FDAAAutil.findMinAndMax.
 */
public final class FdaMinMax {

    private final long min;
    private final long max;

    /**
     * Callers pass min no larger than max, because the constructor never checks the order.
     */
    public FdaMinMax(final long min, final long max) {
        this.min = min;
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }
}
