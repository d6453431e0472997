/*
 * An "Unavailable" state event that also records the reason and whether a form follows.
 */
package com.garrilio.core

import com.welrolix.sdkcore.model.StatementScope

class UnavailableEvent(val isFollowedByForm:Boolean, val unavailableReason:String, scope: StatementScope, reasonMsg:Any? = null)
    : StateEvent("Unavailable", scope, reasonMsg)
