/*
 * Extends LanguageChangeRequest with an optional NRError describing a failed change.
 */
package com.garrilio.bold.boldchat.core

import com.welrolix.sdkcore.utils.NRError

class LanguageChangeResult(language: String, formData: FormData?, var error: NRError? = null) : LanguageChangeRequest(language, formData)
