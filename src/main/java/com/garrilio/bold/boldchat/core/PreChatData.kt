/*
 * Pre-chat form data. Its submit button reads StartChat and its intro reads IntroMessage.
 * Construction resolves the fixed keys, plus the form's field keys when a form is given.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context

import androidx.annotation.StringDef

import com.garrilio.bold.boldchat.visitor.api.Form

import kotlin.annotation.AnnotationRetention

class PreChatData(chatForm: Form?, brandingMap: Map<String, String>, context: Context? = null) : FormData(chatForm, brandingMap, context) {

    companion object {
        const val TAG_PreChatData = "PreChatData"

        const val IntroMessage = "api#prechat#intro"
        const val StartChat = "api#prechat#start"
        /**
         * Same value as FormData.Required, so either constant finds the same string.
         */
        @Deprecated("Use FormData.Required instead")
        const val Required = "api#prechat#required"
        const val DepartmentAvailable = "api#department#available"
        const val DepartmentUnavailable = "api#department#unavailable"
        const val InvalidEmail = "api#email#error"
        const val InvalidPhoneNumber = "api#phone#error"
        const val InvalidInput = "api#input#error"

        @StringDef(IntroMessage,
                StartChat,
                Required,
                DepartmentAvailable,
                DepartmentUnavailable,
                InvalidEmail,
                InvalidPhoneNumber,
                InvalidInput)
        @Retention(AnnotationRetention.SOURCE)
        annotation class PreChatString
    }

    /**
     * Nine keys: the eight in PreChatString plus RequiredError. InvalidEmail matches the key
     * fetchFields sets on email fields, and the set merges such duplicates.
     */
    override fun getKeys() = mutableSetOf(IntroMessage, StartChat, Required, RequiredError, DepartmentAvailable, DepartmentUnavailable, InvalidEmail, InvalidPhoneNumber, InvalidInput)

    override fun getIntroMessage() = getString(IntroMessage)

    override fun getSubmitButton() = getString(StartChat)

    /**
     * Log tag for logFormBrandings.
     */
    override fun getFormType() = "PreChatForm"
}
