package com.garrilio.core

import com.welrolix.sdkcore.model.StatementScope

/**
 * This event is returned to the user in the moment that the user enters a queue in the system.
 */
internal class InQueueEvent(var position: Int, var unavailableFormEnabled: Boolean, scope: StatementScope): StateEvent(InQueue, scope) {
    /**
     * Optional branded texts, null until set after construction.
     */
    var positionBranded: String? = null
    var cancelWaitBranded: String? = null

}
