/*
 * Error event posted with the Error type, carrying a string code, an optional message, optional
 * data and a post-event callback, plus the error code strings as constants.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.NRError

class ErrorEvent @JvmOverloads constructor(var code: String,
                 var message: String?,
                 data:Any? = null, postEvent: (() -> Unit)? = null) : Event(Error, data,postEvent) {

    /**
     * Builds from an NRError: its errorCode becomes the code, its reason or else its description
     * becomes the message, and the NRError itself becomes the data.
     */
    @JvmOverloads
    constructor(error: NRError, postEvent: (() -> Unit)? = null) : this(error.errorCode, error.reason ?: error.description, error, postEvent)

    companion object {
        /**
         * Chat communication error during the conversation.
         */
        const val ChatCommunicationError = "communication_with_server_error"

        /**
         * Chat start error.
         */
        const val ChatStartError = "chat_start_error"

        /**
         * Live chat service error.
         */
        const val LiveChatError = "live_chat_error"

        /* Connection was lost, a reconnection is attempted. */
        const val TemporaryDisconnection = "disconnected_attempt_reconnection"

        const val InvalidChatMessage = "invalid_chat_message"

        const val InvalidContext = "context_not_valid"
    }
}
