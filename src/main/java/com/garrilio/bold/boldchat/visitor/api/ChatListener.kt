/*
 * Hears of a chat's answer and end, and of refused messages.
 */
package com.garrilio.bold.boldchat.visitor.api

interface ChatListener {
    fun onChatUpdated(chat: Chat)
    fun onChatFatalError(failType: Int, message: String)
}
