/*
 * Holds the settings for a chat input component: whether input, autocomplete, upload and typing
 * monitoring are on, the hint texts, the voice settings and the send callbacks. The deprecated
 * properties keep no state of their own. textInputHint reads and writes inputHints.idleHint, and
 * voiceEnabled maps onto voiceSettings.voiceSupport.
 */
package com.welrolix.convesationui.views.autocomplete

import com.welrolix.convesationui.structure.providers.AutocompleteProvider
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.conversation.statement.UserInput
import com.welrolix.sdkcore.utils.stringFields

class ChatInputData() {

    var inputEnabled = true

    var inputHints = ChatInputHints()

    @Deprecated("Was replaced with inputHints object", replaceWith = ReplaceWith("ChatInputData.inputHints", "com.welrolix.convesationui.views.autocomplete.ChatInputData"))
    var textInputHint: String?
        get() = inputHints.idleHint
        set(value) {
            inputHints.idleHint = value
        }

    var autocompleteEnabled = false

    internal var autocompleteProvider: AutocompleteProvider? = null

    var voiceSettings: VoiceSettings? = null

    @Deprecated(message = "Was replaced with `ChatInputData.voiceSettings`.", replaceWith = ReplaceWith("ChatInputData.voiceSettings", "com.welrolix.convesationui.views.autocomplete.ChatInputData"), level = DeprecationLevel.WARNING)
    var voiceEnabled: Boolean
        get() = voiceSettings?.voiceSupport?.speechRecognition ?: false
        set(value) {
            voiceSettings?.voiceSupport = if (value) VoiceSupport.SpeechRecognition else VoiceSupport.None
        }

    var uploadEnabled = false

    var typingMonitoringEnabled = false

    @Deprecated("This method is deprecated", replaceWith = ReplaceWith("ChatInputViewProvider.onSend((text: CharSequence) -> Unit)"), level = DeprecationLevel.WARNING)
    var onSendInput: ((UserInput) -> Unit)? = null

    var onSend: ((CharSequence) -> Unit)? = null

    /**
     * The constructor is internal, so code outside the module changes hints only through the
     * instance already held by a ChatInputData.
     */
    class ChatInputHints internal constructor() {
        var idleHint: String? = null
        var speechHint: String? = null
        var readoutHint: String? = null
    }

    override fun toString(): String = stringFields()
}
