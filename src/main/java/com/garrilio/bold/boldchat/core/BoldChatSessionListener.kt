/*
 * Callbacks a BoldChat session reports through, from creation and messages to queue, forms,
 * acceptance and ending. Only operatorChanged, operatorTyping, chatSessionUnavailable and
 * visitorInfoUpdated have default bodies; every other method must be implemented.
 */
package com.garrilio.bold.boldchat.core

import com.garrilio.bold.boldchat.visitor.api.Chat
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.PostChat
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults
import com.garrilio.core.UnavailableReason
import java.util.Date

interface BoldChatSessionListener {
    fun operatorChanged(operator: Chatter) {}
    fun operatorTyping(isTyping: Boolean) {}

    fun messageReceived(messageId: Long, message: String, sender: String, sent: Date)
    fun messageArrived(messageId: Long, message: String, sender: String, sent: Date)

    /**
     * Because preChat comes before the required chat, a caller relying on its null default must
     * pass chat by name.
     */
    fun chatSessionCreated(preChat: PreChat? = null, chat: Chat)
    fun chatSessionStarted()
    fun chatSessionClosed()

    /**
     * Callers may omit message and data.
     */
    fun chatSessionError(code: Int, message: String? = null, data: Any? = null)

    fun chatSessionUnavailable(unavailableReason: UnavailableReason?, unavailableForm: UnavailableForm?, chat: Chat? = null) { }

    /**
     * When no reason is given, endedReason defaults to EndedReason.Unknown.
     */
    fun chatSessionEnded(endedReason: EndedReason = EndedReason.Unknown, postChat: PostChat? = null, chat: Chat? = null)

    fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean)

    fun formSubmissionResult(submissionData: FormResults)

    fun chatAccepted(timestamp: Long, operator: Chatter)

    fun visitorInfoUpdated(chatId: Long, visitorId: Long? = null) {}
}
