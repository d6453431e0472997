/*
 * Wraps LocalBroadcastManager so that callers subscribe to a set of action strings and get back a
 * string id, which they later use to remove the subscription. Each register overload builds a
 * receiver that checks the action and turns the intent's extras into a string map. The first
 * overload hands that map to a lambda, the second forwards a rebuilt intent to the caller's own
 * receiver, and the third passes only the action. Registered receivers live in a concurrent map
 * keyed by that id, so unregister and unregisterAll can find them again. Posting goes through the
 * notify and notifySync methods.
 */
package com.welrolix.sdkcore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.ConcurrentHashMap

object NotificationBus {

    /**
     * Held while an id is made, the receiver is registered and the map is updated, so concurrent
     * registrations do these steps as one unit. unregister does not take this lock.
     */
    val sync = Any()

    @PublishedApi
    internal val receivers: ConcurrentHashMap<String, BroadcastReceiver> = ConcurrentHashMap()

    fun register(context: Context, notifications: Array<String>, onNotify: (context: Context, notification: String, data: Map<String, String>) -> Unit): String{
        synchronized(sync) {
            // The id is the decimal text of a millisecond counter that SystemUtil keeps strictly
            // increasing. If the clock reads 5000 for two registrations, they get "5000" and
            // "5001", so ids do not collide within one process run.
            val receiverId = SystemUtil.syncedCurrentTimeMillis().toString()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null && context != null) {
                        // Intents whose action is not in the subscribed array, including a null
                        // action, are dropped here as well as by the filter.
                        if (!notifications.contains(intent.action)) return

                        // non-string extras are replaced by their key
                        val bundleData = intent.extras?.keySet()?.map{
                            // For example, an extra "count" holding the Int 3 arrives as "count"
                            // to "count". A String extra keeps its value.
                            it to (intent.extras?.get(it) as? String ?: it)
                        }?.toMap() ?: emptyMap()

                        // The array holds only non-null strings, so once the contains check passes
                        // the action is non-null and the fallback text is not used.
                        onNotify(context, intent.action ?: "Intent action", bundleData)
                    }
                }
            }

            val filter = IntentFilter().apply { notifications.forEach { addAction(it) } }
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
            receivers[receiverId] = receiver
            Log.d("removableSystem", "registered receiver $receiverId")
            return receiverId
        }
    }

    /**
     * The parameter order differs from the first overload so that both signatures can coexist. The
     * caller's receiver is never registered itself; only the wrapper is stored and later
     * unregistered.
     */
    fun register(notifications: Array<String>, context: Context, receiver: BroadcastReceiver): String{
        synchronized(sync) {
            val receiverId = SystemUtil.syncedCurrentTimeMillis().toString()
            val tmpReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null && context != null) {
                        if (!notifications.contains(intent.action)) return

                        val bundle = intent.extras?.keySet()?.map{
                            it to (intent.extras?.get(it) as? String ?: it)
                        }?.toMap() ?: emptyMap()

                        // The caller's receiver sees a new intent carrying just the action and the
                        // string-mapped extras, not the original intent.
                        val eventIntent = Intent(intent.action ?: "Intent action").apply {
                            bundle.forEach { (key, value) -> putExtra(key, value) }
                        }
                        receiver.onReceive(context, eventIntent)
                    }
                }
            }

            val filter = IntentFilter().apply { notifications.forEach { addAction(it) } }
            LocalBroadcastManager.getInstance(context).registerReceiver(tmpReceiver, filter)
            receivers[receiverId] = tmpReceiver
            Log.d("removableSystem", "registered receiver $receiverId")
            return receiverId
        }
    }

    fun register(context: Context, notifications: Array<String>, onNotify: (context: Context, notification: String) -> Unit): String{
        synchronized(sync) {
            val receiverId = SystemUtil.syncedCurrentTimeMillis().toString()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null && context != null) {
                        if (!notifications.contains(intent.action)) return
                        val bundleData = intent.extras?.keySet()?.map{
                            it to (intent.extras?.get(it) as? String ?: it)
                        }?.toMap() ?: emptyMap()

                        onNotify(context, intent.action ?: "Intent action")
                    }
                }
            }

            val filter = IntentFilter().apply { notifications.forEach { addAction(it) } }
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
            receivers[receiverId] = receiver
            Log.d("removableSystem", "registered receiver $receiverId")
            return receiverId
        }
    }

    /**
     * An unknown id does nothing. The map entry is removed whether or not a receiver was found.
     */
    fun unregister(context: Context, id: String){
        receivers[id]?.let {
            Log.d("removableSystem", "unregister receiver $id")
            context.unregisterCast(it)
        }
        receivers.remove(id)
    }

    /**
     * data is optional and is handed on unchanged to the broadcast extension.
     */
    fun notify(context: Context, notification: String, data: Map<String, String> ? = null){
        Log.d("removableSystem", "post $notification")
        context.broadcast(notification, data)
    }

    fun notifySync(context: Context, notification: String){
        Log.d("removableSystem", "notifySync $notification")
        context.broadcastSync(notification)
    }

    /**
     * With ids null, every registered receiver is removed. Ids that are not registered are
     * ignored. filterKeys builds a separate map, so unregister can remove entries from receivers
     * while this loop runs.
     */
    fun unregisterAll(context: Context, ids: Array<String>? = null){
        receivers.filterKeys { ids?.contains(it) ?: true }
            .forEach {
                Log.v("removableSystem", "removing receiver for id: ${it.key}")
                unregister(context, it.key)
            }
    }

}
