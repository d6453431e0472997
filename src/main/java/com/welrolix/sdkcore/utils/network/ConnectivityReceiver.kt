/*
 * Tracks whether the device has an active or connecting network by listening for connectivity and
 * Wi-Fi state broadcasts. register installs the receiver at most once and stores a listener;
 * onReceive recomputes isConnected and notifies the listener only when the value flips; unregister
 * removes both. Calls with a null context do nothing.
 */
package com.welrolix.sdkcore.utils.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Log

/**
 * A broadcast receiver that sends notification when device changes from offline to online and vice versa.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    /**
     * Starts false, so the first broadcast that finds a network reports a change to true.
     */
    var isConnected: Boolean = false
        private set
    private var isRegistered: Boolean = false
    private var listener: ConnectivityListener? = null

    fun register(context: Context?, listener: ConnectivityListener) {
        if (context == null)
            return

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)

        try {
            if (!isRegistered) {
                context.registerReceiver(this, filter)
                isRegistered = true
            }
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }

        // The listener is replaced on every call, even when already registered or when
        // registration threw.
        this.listener = listener
    }

    fun unregister(context: Context?) {
        if (context == null)
            return

        if (isRegistered) {
            try {
                context.unregisterReceiver(this)
            } catch (e: Throwable) {
                Log.w("Connectivity", "unregister failed.")
            }

            // Cleared even if unregisterReceiver threw, so a later register call tries again.
            this.isRegistered = false
            this.listener = null
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val tmpIsConnected = isConnected

        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
            val networkInfo = activeNetworkInfo ;

            // A connecting network counts as connected here, unlike hasNetworkConnection; if
            // ConnectivityManager is unavailable the previous value is kept.
            isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting
        }

        if (tmpIsConnected != isConnected)
            listener?.connectionChanged(isConnected)
    }

    /**
     * Interface definition for a callback to be invoked when device changes from offline to online and vice versa.
     */
    interface ConnectivityListener {
        /**
         * Called when the connectivity state is changes.
         */
        fun connectionChanged(isConnected: Boolean)
    }

}
