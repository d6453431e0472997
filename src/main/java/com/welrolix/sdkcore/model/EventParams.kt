/*
 * Event payload whose named properties are stored in a string map, which toString serializes to
 * JSON along with fixed platform fields.
 */
package com.welrolix.sdkcore.model

import com.google.gson.Gson

open class EventParams(@TrackParamsConstants.TrackKeys val trackKey:String) {

    protected val paramsDelegate: MutableMap<String, String?> = mutableMapOf()

    /**
     * Reading a delegated property whose key was never set throws NoSuchElementException. A null
     * value must be assigned first.
     */
    var aiAccountName: String? by paramsDelegate
    var chatProvider: String? by paramsDelegate
    var knowledgeBase: String? by paramsDelegate

    override fun toString(): String {
        val gson = Gson()
        // Written into the map itself, so these keys remain after the first call.
        paramsDelegate["mobilePlatform"] = "Android"
        paramsDelegate["webTouchpointMode"] = "conversational"
        return gson.toJson(paramsDelegate)
    }
}
