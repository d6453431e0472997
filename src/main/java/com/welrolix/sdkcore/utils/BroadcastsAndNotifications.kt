/*
 * Wraps LocalBroadcastManager so a Context can send in-process broadcasts named by an action
 * string, optionally with string extras, and can register or unregister a callback receiver.
 * registerCast returns its receiver, which callers must keep and pass to unregisterCast to stop
 * delivery.
 */
package com.welrolix.sdkcore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun Context.broadcast(notification: String, data:Map<String, String>? = null) {
    val intent = Intent(notification).apply {
        data?.forEach { (key, value) -> putExtra(key, value) }
    }

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}

/**
 * sendBroadcastSync runs matching receivers before returning and carries no extras.
 */
fun Context.broadcastSync(notification: String) {
    val intent = Intent(notification)
    LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
}

fun Context.unregisterCast(castReceiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(castReceiver)
}

fun Context.registerCast(onNotify:(Intent, Context)->Unit, vararg notifications: String): BroadcastReceiver {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents whose action is not listed, or that arrive with a null context, are dropped
            // before onNotify.
            intent?.takeIf {
                context != null && notifications.contains(it.action)
            }?.let {
                onNotify(it, context!!)
            }
        }
    }

    IntentFilter().apply {
        notifications.forEach { addAction(it) }
    }.also {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, it)
    }

    return receiver
}
