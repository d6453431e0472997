/*
 * A UI chat component contract in which every member has a do-nothing default. There is no view,
 * no notifier, and the dispatcher setter discards its value. Defaults gives a concrete class that
 * relies only on these defaults, so implementers override just what they need.
 */
package com.welrolix.convesationui.structure.components

import android.view.View
import com.welrolix.convesationui.structure.CmpEvent
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notifiable

interface ChatComponent<DATA> {

    val view: View? get() = null
    val notifier: Notifiable? get() = null

    open var noticeDispatcher : DispatchContinuation?
        get() = null
        set(value) {}

    open fun update(data: DATA) {}

    open fun enable(enable: Boolean) {}

    open fun clear() {}

    open fun pause() {}

    open fun setListener(listener : ((CmpEvent) -> Unit)? = null) {}

    /**
     * Base implementation relying on the interface default behaviour.
     */
    open class Defaults<DATA> : ChatComponent<DATA>
}
