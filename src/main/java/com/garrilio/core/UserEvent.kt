/*
 * Describes a user interaction in the chat UI as a "user_action" event. The event is tagged with
 * one of the action constants and can carry optional data, an optional post-event callback and a
 * statement scope. The Actions annotation lets lint restrict action arguments to those constants.
 */
package com.garrilio.core

import androidx.annotation.StringDef
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.Event
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

open class UserEvent @JvmOverloads constructor(@Actions val action: String, data: Any? = null, postEvent: (() -> Unit)? = null) : Event("user_action", data, postEvent) {

    /**
     * Stays UnknownScope unless the scope-taking constructor is used, and it is a var so callers
     * can also set it later.
     */
    var scope: StatementScope = StatementScope.UnknownScope

    /**
     * Passes no post-event callback and then sets scope. The type of the third argument,
     * StatementScope rather than a function, selects this constructor over the primary one.
     */
    constructor(action: String, data: Any? = null, scope: StatementScope) : this(action, data) {
        this.scope = scope
    }

    companion object {

        // Embedded Article clicked
        const val ActionArticle = "open_article"
        // Article link clicked
        const val ActionLinkedArticle = "linked_article"
        // Link clicked
        const val ActionLink = "link_clicked"
        // Phone number clicked
        const val ActionPhone = "phone_number_clicked"
        // End Chat clicked
        const val ActionEndChat = "endChat"
        // User is typing
        const val ActionTyping = "userTyping"
        // Option selected
        const val ActionOptionSelection = "option_selection"
        // Quick Option selected
        const val QuickOptionSelection = "quick_option_selection"
        // Feedback selected
        const val ActionFeedback = "feedback"
        // File Upload
        const val ActionFileUpload = "file_upload"
        // Speech start
        const val ActionSpeechStart = "speech_start"
        // Speech end
        const val ActionSpeechEnd = "speech_end"
        // Speech Request
        const val ActionSpeechRequest = "speech_request"
        // Input start
        const val ActionInputStart = "inputStart"
        // Input end
        const val ActionInputEnd = "inputEnd"

        /**
         * Annotation representing all possible user actions
         */
        @StringDef(value = [ActionLink, ActionArticle, ActionFeedback, ActionLinkedArticle, ActionPhone, ActionEndChat,
            ActionTyping, ActionOptionSelection, QuickOptionSelection, ActionFileUpload, ActionSpeechStart, ActionSpeechEnd,
            ActionSpeechRequest, ActionInputStart, ActionInputEnd])
        /**
         * With source retention the check exists only for lint and the compiler, and nothing of it
         * remains at runtime.
         */
        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR)
        annotation class Actions
    }
}
