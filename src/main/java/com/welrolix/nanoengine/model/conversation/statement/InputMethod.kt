package com.welrolix.nanoengine.model.conversation.statement

/**
 * This object describes the input sources of the incoming text
 */
@JvmInline
value class InputMethod private constructor(val type: Int) {
    
    /**
     * This method returns a view string representation of the text input source
     */
    fun getName(): String {
        // The exact Autocomplete check must come first, because 0b110011 also contains every Voice
        // bit. Voice plus ManuallyTyped (0b100011) reports as "ConversationVoice".
        return if (type == Autocomplete.type)
            "BotAutoComplete"
        else if ((type and Voice.type) == Voice.type)
            "ConversationVoice"
        else
            ""
    }

    /**
     * This method is used to compare two input methods.
     */
    fun sameAs(other: Any?) = other is InputMethod && type == other.type

    /**
     * This method overrides the plus operator in order to add user actions
     */
    operator fun plus(updatedMethod: InputMethod): InputMethod {
        // The bits are ORed only when this is not None and the update is ManuallyTyped. Otherwise
        // the update replaces this. Voice + ManuallyTyped gives 0b100011.
        return if (sameAs(None) || !updatedMethod.sameAs(ManuallyTyped)) updatedMethod
        else InputMethod(updatedMethod.type or this.type)
    }

    /**
     * This method identifies the text input source text representation
     */
    fun toInputSource(): String {
        // Combined values, such as 0b100011, match no constant here and give "".
        return if (this == ManuallyTyped) "" else if (this == Voice) "ConversationVoice" else if (this == Autocomplete) "BotAutoComplete" else ""
    }

    companion object {
        val None = InputMethod(0)
        val ManuallyTyped = InputMethod(0b100001)
        val Voice = InputMethod(0b100010)
        val Autocomplete = InputMethod(0b110011)
    }

    /**
     * Combined values fall back to "typed message".
     */
    fun getTrackingForm() = when (this) {
        ManuallyTyped -> "typed message"
        Voice -> "voice"
        Autocomplete -> "auto-complete"
        else -> "typed message"
    }
}
