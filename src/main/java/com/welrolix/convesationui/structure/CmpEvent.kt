package com.welrolix.convesationui.structure

import com.welrolix.sdkcore.utils.Event

/**
 * CmpEvent class is an Event class to indicate a component's state.
 */
class CmpEvent(val cmpType: String, val state: String) : Event(EventName) {

    /**
     * Compare `state` against Idle or Activated, since both are plain string values.
     */
    companion object {
        /** `CmpEvent` event calls for each event of `Component` events group */
        const val EventName = "Component"
        /** `state` property called when the state of CMP is Idle */
        const val Idle = "idle"
        /** `state` property called when the state of CMP is Activated */
        const val Activated = "activated"
    }
}
