/*
 * Blocks a language switch until both the field refresh and the language confirmation arrive, then
 * reports a LanguageChangeResult. change sets up a two-count latch, runs exec with this listener
 * and waits up to 40 seconds. Each success callback counts down once, while any failure counts
 * down twice so the wait ends at once.
 */
package com.garrilio.bold.boldchat.core

import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldChangeListener
import com.garrilio.bold.boldchat.visitor.api.LanguageChangeListener
import com.welrolix.sdkcore.utils.NRError

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class LanguageChangeResultListener(var formData: FormData?, val callback: (LanguageChangeResult) -> Unit) : FormFieldChangeListener, LanguageChangeListener {

    companion object {
        private const val WaitCompletionTimeout = 40000L
    }

    // Released once by the form field change and once by the language change
    private var latch = CountDownLatch(2)
    private var error: NRError? = null
    private var changeLanguage: String? = null
    private var changedField: FormField? = null

    override fun onFormFieldChange(change: FormField?) {
        changedField = change
        latch.countDown()
    }

    /**
     * A confirmed language other than the requested one counts as a failure. changeLanguage then
     * takes the reported value, so a null report makes the result fall back to currLanguage.
     */
    override fun onLanguageChange(language: String?) {
        if (changeLanguage != language)
            languageChangeFailure("not_found_error", language)
        else latch.countDown()
    }

    override fun onLanguageChangeFailed(error: String?) {
        languageChangeFailure(error)
    }

    private fun languageChangeFailure(error: String?, language: String? = null) {
        changeLanguage = language
        this.error = NRError("language_change_error", error ?: "exception_error")
        latch.countDown()
        latch.countDown()
    }

    fun change(language: String,
               currLanguage: String?,
               exec: (LanguageChangeResultListener) -> Unit) = apply {
        changeLanguage = language
        latch = CountDownLatch(2)
        exec(this)

        if (!latch.await(WaitCompletionTimeout, TimeUnit.MILLISECONDS)) {
            error = NRError("language_change_error", "timeout_error")
        }

        // Form data is passed only when no error was recorded, and the changed field is applied to
        // it first.
        callback(
                LanguageChangeResult(changeLanguage ?: currLanguage ?: "",
                        formData?.takeIf { null == error }?.apply { changedField?.let { updateField(it) } },
                        error)) }
}
