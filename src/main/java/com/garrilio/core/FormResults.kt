/*
 * Form result holding a form type and an optional error, where submitMsg reads and writes the
 * inherited data.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

open class FormResults(val formType: String, error: NRError? = null):
        DataStructure<String>(error = error) {

    var submitMsg: String?
        get() = data
        set(value) {
            data = value
        }
}
