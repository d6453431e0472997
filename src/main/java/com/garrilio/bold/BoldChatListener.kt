/*
 * Extends LiveChatListener with BoldChat callbacks for typing, acceptance, forms, queue position
 * and chat lifecycle. Each method has an empty default body, so an implementer overrides only the
 * events it handles.
 */
package com.garrilio.bold

import com.garrilio.async.core.LiveChatListener
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.core.Chatter
import com.garrilio.core.FormResults

interface BoldChatListener : LiveChatListener {

    fun operatorTyping(isTyping: Boolean) {}

    fun chatAccepted(timestamp: Long, operator: Chatter) { }

    fun visitorInfoUpdated() { }

    fun formSubmissionResult(submissionData: FormResults) { }

    /**
     * The pre-chat, post-chat and unavailability form data may each be null.
     */
    fun chatCreated(formData: PreChatData?) { }

    fun chatEnded(formData: PostChatData?) { }

    fun chatUnavailable(formData: UnavailabilityData?) { }

    fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) {}
}
