/*
 * Form data for when a chat cannot start. It carries the optional UnavailableReason and resolves
 * the unavailability texts. The submit button reads Close and the intro reads IntroMessage. Field
 * keys are added only when a form is given, since the base init skips a null form.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context

import androidx.annotation.StringDef

import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.core.UnavailableReason

import kotlin.annotation.AnnotationRetention

/**
 * The defaults leave no form and an empty map, so strings stays empty until updateBrandings
 * supplies brandings.
 */
class UnavailabilityData(val unavailableReason: UnavailableReason?,
                                  chatForm: Form? = null,
                                  brandingMap: Map<String, String> = mutableMapOf(),
                                  context: Context? = null)
    : FormData(chatForm, brandingMap, context) {

    companion object {
        const val TAG_UnavailabilityData = "UnavailabilityData"

        const val IntroMessage = "api#unavailable#intro"
        const val UserBlocked = "api#unavailable#unavailable_blocked"
        const val QueueFull = "api#unavailable#unavailable_max_queue"
        const val NoOperators = "api#unavailable#no_operators"
        const val OutsideHours = "api#unavailable#unavailable_hours_operators"
        const val Close = "api#chat#close"
        const val EmailPlaceholder = "api#email_unavailable#placeholder"
        const val Unknown = "api#unavailable#unavailable"
        const val Unsecure = "api#unsecure#message"
        const val NotConnected = "api#generic#network_failed"
        const val EmailedTo = "api#unavailable#emailed"
        /**
         * Same value as FormData.Required and PreChatData.Required.
         */
        @Deprecated("Use FormData.Required instead")
        const val Required = "api#prechat#required"
        const val ReachedLimit = "api#unavailable#unavailable_limit"
        const val InvalidInput = "api#input#error"
        const val InvalidPhoneNumber = "api#phone#error"
        const val InvalidEmail = "api#email#error"

        /**
         * Lists sixteen keys, more than getKeys requests.
         */
        @StringDef(IntroMessage,
                UserBlocked,
                QueueFull,
                NoOperators,
                OutsideHours,
                Close,
                EmailPlaceholder,
                Unknown,
                Unsecure,
                NotConnected,
                EmailedTo,
                Required,
                ReachedLimit,
                InvalidEmail,
                InvalidInput,
                InvalidPhoneNumber)
        @Retention(AnnotationRetention.SOURCE)
        annotation class UnavailabilityString
    }

    /**
     * Nine keys: eight from UnavailabilityString plus RequiredError. Reason texts such as
     * UserBlocked, QueueFull, NoOperators and OutsideHours are not in this set.
     */
    override fun getKeys() = mutableSetOf(
            IntroMessage,
            Close,
            EmailPlaceholder,
            Required,
            RequiredError,
            EmailedTo,
            InvalidEmail,
            InvalidInput,
            InvalidPhoneNumber)

    override fun getIntroMessage() = getString(IntroMessage)

    override fun getSubmitButton() = getString(Close)

    /**
     * Log tag for logFormBrandings.
     */
    override fun getFormType() = "UnavailabilityForm"
}
