package com.welrolix.convesationui.structure

import com.garrilio.bold.boldchat.core.FormData
import com.welrolix.convesationui.bold.ui.FormListener
import com.welrolix.sdkcore.utils.Event

/**
 * FormEvent is used to pass the FormData along with the FormListener callback.
 */
internal class FormEvent(formData: FormData, val callback: FormListener): Event("data", formData) {

    /**
     * Casts the event data back to the FormData given to the constructor.
     */
    val formData: FormData get() = data as FormData
}
