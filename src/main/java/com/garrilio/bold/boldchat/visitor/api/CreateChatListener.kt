/*
 * Receives the outcome of createChat: created with an optional pre-chat form, unavailable with its
 * reason and form, or failed.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.UnavailableReason

interface CreateChatListener {
    fun onChatCreated(preChat: PreChat?, newChat: Chat)
    fun onChatCreateFailed(failType: Int, message: String)
    fun onChatUnavailable(reason: UnavailableReason, unavailableForm: UnavailableForm?, chatReference: Chat, brandings: Map<String, String>)
}
