/*
 * A system element that stays in the queue until one of its removal notifications arrives.
 * notifications() gives the dispatcher the names to deliver, read from the
 * RemovableSystemStatement. On onNotify, the element marks itself removable, broadcasts
 * "removables_update" carrying its eId, and unregisters from the dispatcher. isStorageReady is
 * always false for this type.
 */
package com.welrolix.convesationui.structure.elements

import android.util.Log
import com.welrolix.sdkcore.model.RemovableSystemStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notification
import com.welrolix.sdkcore.utils.SystemUtil

/**
 *
 * A removable notifiable element that listen to notifications from other components. for this element that means it can be removed from the queue aka it's life expired
 */
open class RemovableSystemElement : NotifiableSystemElement {

    private val removableStatement get() = chatStatement as? RemovableSystemStatement

    /**
     * If the statement is not a RemovableSystemStatement, the getter returns a new empty list, so
     * notifications() offers nothing to listen for.
     */
    private var removalNotifications: ArrayList<String>
        get() = removableStatement?.notifications ?: arrayListOf()
        set(value) {
            removableStatement?.run {
                removalNotifications = value
            }
        }

    /**
     * Starts false, and only setRemovable changes it; no code in this class sets it back.
     */
    private var canRemove = false
    override fun isRemovable(): Boolean = canRemove


    constructor(statement: RemovableSystemStatement) : super(ElementType.REMOVABLE_SYSTEM, statement)

    constructor(removalNotifications: ArrayList<String>, content: String, scope: StatementScope,
                timestamp: Long = SystemUtil.generateTimestamp())
            : super(ElementType.REMOVABLE_SYSTEM, RemovableSystemStatement(removalNotifications, content, scope, timestamp)) {}

    @Deprecated("Constructor signature changed. Please use other constructor options")
    constructor(removalNotifications: ArrayList<String>, timestamp: Long, content: String, scope: StatementScope)
            : this(removalNotifications, content, scope, timestamp)

    fun setRemovable() {
        canRemove = true
    }

    override val isStorageReady: Boolean
        get() = false

    /**
     * The flag is set before the broadcast, so components reacting to "removables_update" for this
     * eId already see isRemovable() as true. Unregistering last means later notifications are not
     * delivered here.
     */
    override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
        Log.d("removableSystem", "RemovableSystemElement:onNotify notified on [${notification.notification}]")
        setRemovable()
        dispatcher.notify(Notification("removables_update", eId))
        dispatcher.unregister(this)
    }

    override fun notifications(): ArrayList<String> {
        return removalNotifications
    }
}
