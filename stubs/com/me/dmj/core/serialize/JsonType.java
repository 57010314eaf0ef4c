// Stand-in for the server framework (not available from any registry): a type that describes
// itself as JSON.
package com.me.dmj.core.serialize;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonType {

	JSONObject toJson();

	/**
	 * The toJson() of each element (null elements stay null), or null for a null collection.
	 */
	static JSONArray toJsonAr(Collection<? extends JsonType> collection) {
		if (collection == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray();
		for (JsonType jsonType : collection) {
			jsonArray.put(jsonType == null ? JSONObject.NULL : jsonType.toJson());
		}
		return jsonArray;
	}
}
