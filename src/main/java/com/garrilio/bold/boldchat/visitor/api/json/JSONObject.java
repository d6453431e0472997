/*
 * Makes nested lookups return this package's JSON types, so visitor api code can chain
 * optJSONObject and optJSONArray without casting. A nested value already of these types comes back
 * as stored. A plain org.json value is rebuilt by reparsing its text, which gives a separate copy
 * whose edits don't reach the parent.
 */
package com.garrilio.bold.boldchat.visitor.api.json;

import java.util.Map;

/**
 * The visitor api's JSON object: Android's org.json.JSONObject, handing nested objects and arrays
 * back as this package's types.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(Map<?, ?> map) {
        super(map);
    }

    public JSONObject(String json) throws org.json.JSONException {
        super(json);
    }

    @Override
    public JSONObject optJSONObject(String name) {
        org.json.JSONObject value = super.optJSONObject(name);
        return value == null || value instanceof JSONObject ? (JSONObject) value : JSONObject.from(value);
    }

    @Override
    public JSONArray optJSONArray(String name) {
        org.json.JSONArray value = super.optJSONArray(name);
        return value == null || value instanceof JSONArray ? (JSONArray) value : JSONArray.from(value);
    }

    /**
     * Returns null when the text doesn't parse back.
     */
    static JSONObject from(org.json.JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
