/*
 * Per-thread counters of executed queries and schema switches, reported as a JSON summary. Each
 * authorization or authentication increment also raises queryExecCount. attach adds another
 * context's counts into this one, and generateSummary leaves out any counter that is still zero.
 */
package com.me.fdaaa.core;

import org.json.JSONObject;

public final class FdAaaContext {
    private int queryExecCount;
    private int schemaSwitchCount;
    private int authorizationQueryCount;
    private int authenticationQueryCount;

    /**
     * Package-private: only FDAAAutil.handleOpMetrics counts authorization queries; both kinds also
     * raise the total.
     */
    void incrementAuthorizationQueriesPerformed() {
        this.authorizationQueryCount++;
        this.queryExecCount++;
    }

    /**
     * Counts one authentication query and one executed query.
     */
    public void incrementAuthenticationQueriesPerformed() {
        this.authenticationQueryCount++;
        this.queryExecCount++;
    }

    /**
     * Schema switches are counted on their own and do not raise queryExecCount.
     */
    public void incrementNumOfSchemasSwitched() {
        this.schemaSwitchCount++;
    }

    /**
     * Adds each counter of fdc into this context, e.g. 2 queries here and 3 in fdc give 5; fdc
     * itself is left unchanged.
     */
    public void attach(final FdAaaContext fdc) {
        this.queryExecCount += fdc.queryExecCount;
        this.schemaSwitchCount += fdc.schemaSwitchCount;
        this.authorizationQueryCount += fdc.authorizationQueryCount;
        this.authenticationQueryCount += fdc.authenticationQueryCount;
    }

    /**
     * Only positive counts are written, so a context with no activity produces an empty object.
     */
    private static JSONObject put(final String key, final int value, final JSONObject jsonObject) {
        if (value > 0) {
            jsonObject.put(key, value);
        }
        return jsonObject;
    }

    public JSONObject generateSummary() {
        JSONObject jsonObject = new JSONObject();
        jsonObject = put("queryExecCount", this.queryExecCount, jsonObject); //No i18n
        jsonObject = put("schemaSwitchCount", this.schemaSwitchCount, jsonObject); //No i18n
        jsonObject = put("authorizationQueryCount", this.authorizationQueryCount, jsonObject); //No i18n
        jsonObject = put("authenticationQueryCount", this.authenticationQueryCount, jsonObject); //No i18n
        return jsonObject;
    }
}
