/*
 * Callbacks for an unavailable chat: its optional form, a failure to get it, and the submission
 * result, whose arguments default to null.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.UnavailableReason

interface ChatUnavailableFormListener {
    fun onChatUnavailable(reason: UnavailableReason, unavailableForm: UnavailableForm?, chat: Chat)
    fun onChatUnavailableFailed(reason: UnavailableReason, errorCode: Int, message: String)
    fun onUnavailableSubmissionResult(errorCode: Int? = null, message: String? = null)
}
