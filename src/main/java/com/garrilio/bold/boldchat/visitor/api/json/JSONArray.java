package com.garrilio.bold.boldchat.visitor.api.json;

/**
 * The visitor api's JSON array: Android's org.json.JSONArray, handing its objects back as this
 * package's JSONObject.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    public JSONArray(String json) throws org.json.JSONException {
        super(json);
    }

    @Override
    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = super.optJSONObject(index);
        return value == null || value instanceof JSONObject ? (JSONObject) value : JSONObject.from(value);
    }

    static JSONArray from(org.json.JSONArray value) {
        try {
            return new JSONArray(value.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
