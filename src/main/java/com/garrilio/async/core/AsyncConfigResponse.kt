/*
 * Gson-mapped configuration reply; AsyncDetails.update copies its URL, topic and brandings into
 * the session settings.
 */
package com.garrilio.async.core

import com.google.gson.annotations.SerializedName

class AsyncConfigResponse {

    @SerializedName("StompUrl")
    var stompUrl: String? = null

    @SerializedName("OutgoingTopicId")
    var outgoingTopicId: String? = null

    /**
     * Declared lateinit, so reading it before Gson fills it throws.
     */
    @SerializedName("Status")
    lateinit var status: String

    @SerializedName("Brandings")
    var brandings: Map<String, String> = emptyMap()

    @SerializedName("Message")
    var error: String? = null
}
