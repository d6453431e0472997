/*
 * Bundles a field key, its chosen and previous option, and a verification callback.
 */
package com.welrolix.convesationui.bold.ui

import com.garrilio.bold.boldchat.visitor.api.FormFieldOption

class SelectionSpec(val fieldKey: String, val selectedOption: FormFieldOption, val prevOption: FormFieldOption?, val onVerified: (emit: Boolean, value: String?) -> Unit)
