/*
 * Error callback whose default body ignores the error unless overridden.
 */
package com.welrolix.nanoengine

import com.welrolix.sdkcore.utils.NRError

interface ErrorListener {

    /**
     * Triggers an [NRError]
     */
    fun onError(error: NRError) {}
}
