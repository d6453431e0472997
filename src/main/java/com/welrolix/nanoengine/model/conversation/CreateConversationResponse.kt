package com.welrolix.nanoengine.model.conversation

/**
 * The bot server's answer to a conversation creation: the new conversation id.
 */
class CreateConversationResponse {
    var id: String? = null
}
