package com.garrilio.bold.boldchat.core

import android.content.Context
import androidx.annotation.StringDef
import com.garrilio.bold.boldchat.visitor.api.EmailForm
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldType

class EmailData(brandingMap: Map<String, String>, context: Context? = null)
    : FormData(getForm(brandingMap), brandingMap, context) {

    /**
     * Keys that represent the Chat Email form's branded texts.
     */
    companion object {

        /**
         * Key to String displayed on the Chat Email form's top.
         */
        const val EmailMessage = "api#chat#email"

        /**
         * Key to String displayed on the Chat Email Submit button.
         */
        const val Submit =
            "api#generic#ok"

        /**
         * Key to String displayed on the Chat Email Cancel button.
         */
        const val Cancel =
            "api#generic#cancel"

        /**
         * Key to String displayed on an error occurred while submitting the form.
         */
        const val InputError =
            "api#email#error"

        /**
         * Limits annotated String parameters to these four keys, checked only at compile time.
         */
        @StringDef(EmailMessage, Submit, Cancel, InputError)
        @Retention(AnnotationRetention.SOURCE)
        annotation class EmailString

        /**
         * The form has one Email field keyed "email", labelled by the EmailMessage branding, or
         * null when that key is absent.
         */
        private fun getForm(brandings: Map<String, String>) = with(brandings) {
            EmailForm(hashMapOf("email" to FormField(FormFieldType.Email, "email", this[EmailMessage])))
        }
    }

    /**
     * A new set is built on every read, so changes made to the returned set are not kept.
     */
    override fun getKeys(): MutableSet<String> = mutableSetOf(EmailMessage, Submit, Cancel, InputError)

    override fun getIntroMessage(): String = getString(EmailMessage)

    override fun getSubmitButton(): String = getString(Submit)

    override fun getFormType(): String = "EmailForm"

}
