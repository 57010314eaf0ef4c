/*
 * Immutable outcome of a module match: the normalized URI, the matched module and whether the file
 * is served from the app server. The JSON form and its pretty string are built once in the
 * constructor, and toJson and toString return those cached values.
 */
package com.me.fdaaa.core;

import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.factory.FdAaaModuleType;

import org.json.JSONObject;

public final class FdaaaModuleSearchResult implements JsonType {

    private final String authFilePath;
    private final FdAaaModuleType moduleType;
    private final Boolean isServeFromAppServer;
    private final String toJsonStr;
    private final JSONObject toJson;

    public FdaaaModuleSearchResult(String authFilePath, FdAaaModuleType moduleType, Boolean isServeFromAppServer) {
        this.authFilePath = authFilePath;
        this.moduleType = moduleType;
        this.isServeFromAppServer = isServeFromAppServer;
        this.toJson = new JSONObject();
        DmjUtil.getInstance().safeAddToJson(toJson, "moduleType", moduleType);
        // With a null module only the moduleType entry is attempted; the path and flag are added
        // only when a module is given.
        if (moduleType != null) {
            DmjUtil.getInstance().safeAddToJson(toJson, "authFilePath", authFilePath);
            DmjUtil.getInstance().safeAddToJson(toJson, "isServeFromAppServer", isServeFromAppServer);
        }
        this.toJsonStr = DmjUtil.getPrettyJSON(toJson);
    }

    /**
     * @return the authFilePath
     */
    public String getAuthFilePath() {
        return authFilePath;
    }

    /**
     * @return the moduleType
     */
    public FdAaaModuleType getModuleType() {
        return moduleType;
    }

    /**
     * @return the isServeFromAppServer
     */
    public Boolean getServeFromAppServer() {
        return isServeFromAppServer;
    }

    @Override
    public JSONObject toJson() {
        // Returns the internal object, so a caller's edits appear in later toJson calls but not in
        // toString, which was fixed in the constructor.
        return toJson;
    }

    @Override
    public String toString() {
        return toJsonStr;
    }
}
