/*
 * Gson model for a tracking reply, holding an optional error text and a session id.
 */
package com.welrolix.sdkcore.model

import com.google.gson.annotations.SerializedName
import com.welrolix.sdkcore.utils.NRError

class EventResponse {
    val error: NRError?
        get() = if (errorData == null) null else NRError("tracking_error",errorData)

    @SerializedName("Error")
    private val errorData: String? = null

    @SerializedName("sid")
    val sessionId: String? = null
}
