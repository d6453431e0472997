/*
 * Called when finishChat ends, whether it succeeded or failed.
 */
package com.garrilio.bold.boldchat.visitor.api

interface ChatFinishedListener {
    fun onChatFinished(finishedChat: Chat, postChat: PostChat?)
}
