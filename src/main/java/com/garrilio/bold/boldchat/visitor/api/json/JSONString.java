package com.garrilio.bold.boldchat.visitor.api.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * method so that a class can change the behavior of <code>JSONObject.toString()</code>,
 * and <code>JSONArray.toString()</code>.
 */
public interface JSONString {
    /**
     * The returned text is used as this object's JSON form, so it should be valid JSON.
     */
    String toJSONString();
}
