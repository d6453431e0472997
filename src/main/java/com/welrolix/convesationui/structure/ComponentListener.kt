package com.welrolix.convesationui.structure

import com.garrilio.core.ErrorEvent
import com.welrolix.sdkcore.utils.EventListener
import com.welrolix.sdkcore.utils.NRError

/** Listener interface that passes errors on as error events */
interface ComponentListener : EventListener {

    /** Called on error; passes it on as an `ErrorEvent`
     * @param error the provided error
     **/
    fun onError(error: NRError) {
        // Errors go through handleEvent under "error", so overriding handleEvent alone still
        // receives them.
        handleEvent("error", ErrorEvent(error))
    }
}
