/*
 * Routes Notification objects to listeners by notification name, holding each listener only
 * through a WeakReference. register adds a reference to the list for each name the listener asks
 * for. notify calls onNotify on every live listener in that name's list and passes this dispatcher
 * as the DispatchContinuation. unregister removes the listener from every list and drops lists
 * left empty. References whose listener has been collected are skipped by notify but not removed
 * by it.
 */
package com.welrolix.sdkcore.utils

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsDispatcher: DispatchContinuation {

    /**
     * Each list is a CopyOnWriteArrayList, so notify iterates a snapshot and listeners may
     * register or unregister during a callback without breaking the loop.
     */
    private val notificators: ConcurrentHashMap<String, CopyOnWriteArrayList<WeakReference<Notifiable>>> = ConcurrentHashMap()

    /**
     * Registering the same listener twice adds two references, so it is then notified twice per
     * notification.
     */
    fun register(notifiable: Notifiable, notifications: ArrayList<String>){
        Log.v("NotificationsDispatcher", "register $notifiable to notifications")
        notifications.forEach {
            // When no list exists yet, one is put in a single step, then this listener is added.
            notificators.getOrPut(it) { CopyOnWriteArrayList() }.add(WeakReference(notifiable))
        }
    }

    fun register(notifiable: Notifiable){
        register(notifiable, notifiable.notifications())
    }

    override fun notify(notification: Notification){
        Log.d("NotificationsDispatcher", "Dispatcher:notify ${notification.notification}")
        notificators[notification.notification]?.forEach {
            Log.d("NotificationsDispatcher", "Dispatcher: notifying ${it.get()}")
            it.get()?.onNotify(notification, this)
        }
    }

    override fun unregister(notifiable: Notifiable){
        Log.d("NotificationsDispatcher", "Dispatcher: unregister $notifiable")
        // find takes only the first reference to the listener in each list, so a listener
        // registered twice under a name keeps one reference after a single unregister.
        notificators.entries.map {
            it to it.value.find { weakRef -> weakRef.get() == notifiable }
        }.mapNotNull {
            it.second?.let { weakRef ->
                Log.d("removableSystem", "Dispatcher:removing notifiable $weakRef from ${it.first.key} notification")
                it.first.value.remove(weakRef)
                it.first
            }
        }.forEach {
            if (it.value.isEmpty()) {
                notificators.entries.remove(it)
                Log.d("removableSystem", "Dispatcher:removing entry ${it.key} from structure")
            }
        }
    }

    fun clear() {
        Log.d("NotificationsDispatcher", "Dispatcher:clear all ")
        notificators.clear()
    }
}
