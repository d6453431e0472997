/*
 * Deprecated subclass of SessionInfo that passes the id through and stores isTextOnly in the
 * session configurations through the extension property, which defaults to false.
 */
package com.welrolix.nanoengine.model.conversation

@Deprecated(message = "Not in use", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith(
    "Please replace with SessionInfo",
    "package com.welrolix.nanoengine.model.conversation"))
class Conversation @JvmOverloads constructor(id: String = "", isTextOnly: Boolean = TextOnlyConversationDefault): SessionInfo(id) {

    init {
        this.isTextOnly = isTextOnly
    }
    companion object {
        const val TextOnlyConversationDefault = false
    }
}
