package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable

/**
 * What the chat bar shows: the agent's name and avatar (a drawable, or an image URL to load), the
 * end-chat text and action, and the transcript action. Null fields leave the shown values as they
 * are.
 */
class ChatbarData {
    var agentText: String? = null
    var agentImageUrl: String? = null
    var agentDrawable: Drawable? = null
    var endChatText: String? = null
    var onEndChat: (() -> Unit)? = null
    var onUserTranscript: (() -> Unit)? = null

    /**
     * Copies the non-null fields of [other] into this one.
     */
    fun merge(other: ChatbarData) {
        other.agentText?.let { agentText = it }
        other.agentImageUrl?.let { agentImageUrl = it }
        other.agentDrawable?.let { agentDrawable = it }
        other.endChatText?.let { endChatText = it }
        other.onEndChat?.let { onEndChat = it }
        other.onUserTranscript?.let { onUserTranscript = it }
    }
}
