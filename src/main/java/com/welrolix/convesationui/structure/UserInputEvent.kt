/*
 * A "userTyping" user event that pairs an InputMethod with an input status. Its string source is
 * derived from the InputMethod on every read. A deprecated constructor turns a source string back
 * into an InputMethod.
 */
package com.welrolix.convesationui.structure

import androidx.annotation.IntDef
import com.garrilio.core.UserEvent
import com.welrolix.nanoengine.model.conversation.statement.InputMethod

/**
 * The flag passed to UserEvent is true for InputInProgress or SourceChanged, and false for
 * InputStopped.
 */
open class UserInputEvent(val input: InputMethod = InputMethod.None, @InputStatus val status: Int) : UserEvent("userTyping",status == InputInProgress || status == SourceChanged) {

    val source: String get() = input.toInputSource()

    @Deprecated("We are passing InputMethod on UserInputEvent now. Please use `UserInputEvent(val input: InputMethod = InputMethod.None, @InputStatus val status: Int)` instead")
    constructor(source: String, @InputStatus status: Int) : this(source.toInputMethod(), status)

    companion object {
        const val InputInProgress = 0
        const val InputStopped = 1
        const val SourceChanged = 2

        @IntDef(InputInProgress, InputStopped, SourceChanged)
        @Retention(AnnotationRetention.SOURCE)
        annotation class InputStatus

        private fun String.toInputMethod(): InputMethod {
            // An empty string counts as manual typing, while any unrecognised string falls back to
            // InputMethod.None.
            return when (this) {
                "BotAutoComplete" -> InputMethod.Autocomplete
                "ConversationVoice" -> InputMethod.Voice
                "" -> InputMethod.ManuallyTyped
                else -> InputMethod.None
            }
        }
    }
}
