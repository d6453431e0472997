package com.garrilio.async.core

import com.welrolix.sdkcore.utils.SystemUtil

/**
 * predefined message types for LiveChat's communication:
 */
val conversationMsg         = MessageType("conversation")
val conversationAckMsg      = MessageType("conversation-ack")
val messageMsg              = MessageType("agent-answer")
val getHistoryMsg           = MessageType("get-history")
val getHistoryAckMsg        = MessageType("get-history-ack")
val historyMsg              = MessageType("history")
val startChatMsg            = MessageType("start-chat")
val finishChatMsg           = MessageType("finish-chat")
val startChatAckMsg         = MessageType("start-chat-ack")
val finishChatAckMsg        = MessageType("finish-chat-ack")
val errorMsg                = MessageType("error")

internal fun generateMessageId() : String {
    return SystemUtil.generateUniqueId()
}

/**
 * Maps a request type to the acknowledgement type that answers it. Types without an
 * acknowledgement, such as messageMsg or errorMsg, give null.
 */
internal val MessageType.ackType : MessageType?
    get() {
        // Matching is by string value, so any MessageType built from "start-chat" also matches
        // startChatMsg.
        return when(this) {
            conversationMsg -> conversationAckMsg
            startChatMsg    -> startChatAckMsg
            getHistoryMsg   -> getHistoryAckMsg
            finishChatMsg   -> finishChatAckMsg
            else            -> null
        }
    }

/**
 * Inverse of ackType. For example, startChatAckMsg maps back to startChatMsg, and non-ack types
 * give null.
 */
internal val MessageType.responseTo : MessageType?
    get() {
        return when(this) {
            conversationAckMsg -> conversationMsg
            startChatAckMsg    -> startChatMsg
            getHistoryAckMsg   -> getHistoryMsg
            finishChatAckMsg   -> finishChatMsg
            else               -> null
        }
    }

/**
 * 1000 and 1002 are the standard WebSocket close codes for normal closure and protocol error. 4000
 * and 4001 lie in the application-defined range.
 */
const val WS_STATUS_OK = 1000
const val WS_STATUS_ERROR = 1002
const val WS_STATUS_UNAVAILABLE = 4001
const val WS_STATUS_CANCELED = 4000
const val WS_STATUS_HOST_UNAVAILABLE = 11001
const val CONNECTION_ERROR = "ConnectionFailure"
const val DISCONNECTION_ERROR = "Disconnected"
