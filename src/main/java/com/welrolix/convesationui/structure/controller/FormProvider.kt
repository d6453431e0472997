/*
 * Contract for presenting a form from FormData, handing it the given FormListener.
 */
package com.welrolix.convesationui.structure.controller

import com.garrilio.bold.boldchat.core.FormData
import com.welrolix.convesationui.bold.ui.FormListener

interface FormProvider {

    fun presentForm(formData: FormData, callback: FormListener)

}
