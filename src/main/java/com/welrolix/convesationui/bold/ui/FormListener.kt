/*
 * Callbacks for a form flow: completion with an optional Form, cancellation with a form type, and
 * language change requests with an optional result callback.
 */
package com.welrolix.convesationui.bold.ui

import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.bold.boldchat.visitor.api.Form
import com.welrolix.sdkcore.utils.Completion

interface FormListener: Completion<Form?> {
    fun onCancel(formType: String?)
    fun onLanguageRequest(languageChangeRequest: LanguageChangeRequest, callback: ((LanguageChangeResult) -> Unit)? = null)
}
