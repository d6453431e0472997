/*
 * Maps HTTP 503 and a few negative codes to error code strings and returns the caller's default
 * for any other code; for example, -105 gives TemporaryDisconnection and 404 gives the default.
 */
package com.garrilio.core

import java.net.HttpURLConnection

@JvmName("parseErrorCodeOf")
fun Int.parseErrorCode(defaultVal: String = ""): String = parseErrorCode(this, defaultVal)

fun parseErrorCode(code: Int, defaultVal: String = ""): String {

    return when (code) {
        HttpURLConnection.HTTP_UNAVAILABLE -> ErrorEvent.ChatStartError
        -100 -> ErrorEvent.ChatCommunicationError
        -102 -> ErrorEvent.InvalidChatMessage
        -105 -> ErrorEvent.TemporaryDisconnection
        -106 -> "form_submission_error"
        else -> defaultVal
    }
}
