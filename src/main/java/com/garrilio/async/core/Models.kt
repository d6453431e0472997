package com.garrilio.async.core

import com.welrolix.sdkcore.utils.SystemUtil

/**
 * predefined message types for LiveChat's communication:
 */
val ConversationMsg         = MessageType("conversation")
val ConversationAckMsg      = MessageType("conversation-ack")
val MessageMsg              = MessageType("agent-answer")
val GetHistoryMsg           = MessageType("get-history")
val GetHistoryAckMsg        = MessageType("get-history-ack")
val HistoryMsg              = MessageType("history")
val StartChatMsg            = MessageType("start-chat")
val FinishChatMsg           = MessageType("finish-chat")
val StartChatAckMsg         = MessageType("start-chat-ack")
val FinishChatAckMsg        = MessageType("finish-chat-ack")
val ErrorMsg                = MessageType("error")

internal fun generateMessageId() : String {
    return SystemUtil.generateUniqueId()
}

/**
 * Maps a request type to the acknowledgement type that answers it. Types without an
 * acknowledgement, such as MessageMsg or ErrorMsg, give null.
 */
internal val MessageType.ackType : MessageType?
    get() {
        // Matching is by string value, so any MessageType built from "start-chat" also matches
        // StartChatMsg.
        return when(this) {
            ConversationMsg -> ConversationAckMsg
            StartChatMsg    -> StartChatAckMsg
            GetHistoryMsg   -> GetHistoryAckMsg
            FinishChatMsg   -> FinishChatAckMsg
            else            -> null
        }
    }

/**
 * Inverse of ackType. For example, StartChatAckMsg maps back to StartChatMsg, and non-ack types
 * give null.
 */
internal val MessageType.responseTo : MessageType?
    get() {
        return when(this) {
            ConversationAckMsg -> ConversationMsg
            StartChatAckMsg    -> StartChatMsg
            GetHistoryAckMsg   -> GetHistoryMsg
            FinishChatAckMsg   -> FinishChatMsg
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
