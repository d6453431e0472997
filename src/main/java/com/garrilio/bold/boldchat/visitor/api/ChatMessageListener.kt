/*
 * Receives new chat messages; system messages arrive as plain text.
 */
package com.garrilio.bold.boldchat.visitor.api

interface ChatMessageListener {
    fun onMessageAdded(newMessage: Message)
    fun onAutoMessage(message: String)
    fun onPreliminaryMessageAdded(message: Message)
}
