/*
 * Receives statement responses and is told whenever the conversation id changes.
 */
package com.welrolix.nanoengine.bot

import com.welrolix.nanoengine.model.conversation.statement.OnStatementResponse

interface BotChatListener : OnStatementResponse {
    fun conversationIdUpdated(conversationId: String)
}
