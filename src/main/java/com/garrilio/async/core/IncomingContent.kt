/*
 * Received message content with agent details, nested messages and a start-acknowledgement status;
 * identity rests on message id alone.
 */
package com.garrilio.async.core

import androidx.annotation.StringDef
import com.welrolix.sdkcore.utils.SystemUtil

/**
 * Unlike Content, messageId is non-null at construction, though the inherited property can later
 * be set to null.
 */
class IncomingContent(text: String? = null,
                      timestamp: Long = SystemUtil.generateTimestamp(),
                      messageId: String = generateMessageId()) : Content(text, timestamp, messageId) {

    var agentName: String? = null
    var agentThumbnailUrl: String? = null
    var messages: ArrayList<IncomingContent>? = null

    /**
     * Limited at source level to the three StartAckStatus constants; starts as Unknown.
     */
    @StartAckStatus
    var status: String = Unknown

    companion object {

        const val ChatOpen = "chatwithagent"
        const val ChatClosed = "closed"
        const val Unknown = "unknown"

        @Retention(AnnotationRetention.SOURCE)
        @StringDef(value = [ChatOpen, ChatClosed, Unknown])
        annotation class StartAckStatus
    }

    override fun toString(): String {
        return super.toString() +
                ",[messageId:$messageId],[agentName:$agentName],[agentThumbnailUrl:$agentThumbnailUrl]," +
                " [messages:${messages?.joinToString { it.toString() }}]"
    }

    /**
     * Contents with the same messageId are equal even if text or timestamp differ; two null ids
     * are also equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other !is IncomingContent) false
        else messageId == other.messageId
    }

    override fun hashCode(): Int {
        return messageId?.hashCode() ?: 0
    }
}
