/*
 * Told whether starting the chat, or submitting pre-chat, worked.
 */
package com.garrilio.bold.boldchat.visitor.api

interface ChatStartListener {
    fun onChatStarted()
    fun onChatStartFailed(failType: Int, message: String)
}
