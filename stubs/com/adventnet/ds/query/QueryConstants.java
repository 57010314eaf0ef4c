// Stand-in for the server framework's query model (not available from any registry):
// the comparators a Criteria can use.
package com.adventnet.ds.query;

public final class QueryConstants {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int GREATER_EQUAL = 4;
    public static final int LESS_EQUAL = 6;
    public static final int IN = 8;

    private QueryConstants() {
    }
}
