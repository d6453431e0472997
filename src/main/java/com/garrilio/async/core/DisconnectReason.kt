/*
 * Turns a WebSocket status code and message into a reason label, which endedReason then maps onto
 * an EndedReason.
 */
package com.garrilio.async.core

import com.garrilio.bold.boldchat.visitor.api.EndedReason

class DisconnectReason(val statusCode: Int, val reason: String, val message: String? = null){
    companion object {
        fun create(statusCode: Int, message: String?): DisconnectReason {

            val reason = when(statusCode) {
                WS_STATUS_OK -> {
                    // Under the OK status, only the exact message "user" counts as the visitor
                    // leaving; anything else, null included, is treated as the endpoint closing.
                    if (message == "user") "UserDisconnected"
                    else "EndpointDisconnected"
                }

                WS_STATUS_ERROR -> "Error"

                WS_STATUS_HOST_UNAVAILABLE -> "Error"

                else -> "Unknown"
            }

            return DisconnectReason(statusCode, reason, message)
        }

    }

    /**
     * The label Unknown, or any unrecognised label, yields EndedReason.Unknown.
     */
    fun endedReason(): EndedReason = when(reason) {

        "Error" -> EndedReason.Disconnected
        "UserDisconnected" -> EndedReason.Visitor
        "EndpointDisconnected" -> EndedReason.Operator

        else -> EndedReason.Unknown

    }
}
