/*
 * Passes network connectivity changes to a controller that is held only by weak reference.
 * setController registers the receiver with the controller's context and reads the current
 * connection state. Receiver callbacks then update isConnected and forward the change to the
 * controller, and clear unregisters the receiver and drops the reference.
 */
package com.welrolix.convesationui.structure

import android.content.Context
import android.util.Log
import com.welrolix.sdkcore.utils.network.ConnectivityReceiver
import com.welrolix.sdkcore.utils.network.hasNetworkConnection
import com.welrolix.sdkcore.utils.weakRef
import java.lang.ref.WeakReference

class NetworkConnectivityHandler(controller: ConnectivityController? = null): ConnectivityReceiver.ConnectivityListener {

    private val connectivityReceiver = ConnectivityReceiver()
    private var controller: WeakReference<ConnectivityController>? = controller?.weakRef()

    var isConnected: Boolean = false
        private set

    fun setController(controller: ConnectivityController?) {
        this.controller = controller?.run {
            connectivityReceiver.register(context, this@NetworkConnectivityHandler)
            isConnected = hasNetworkConnection(context)
            weakRef()
        }
    }

    override fun connectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        controller?.get()?.connectionChanged(isConnected)
    }

    /**
     * Unregistering needs the controller's context, so it must run before the reference is
     * cleared. If the controller has already been collected, only a warning is logged.
     */
    fun clear() {
        controller?.get()?.run {
            connectivityReceiver.unregister(context)
        } ?: kotlin.run {
            Log.w("NetworkConnectivity", "clear: ConnectivityController holds no reference")
        }
        controller?.clear()
    }

    interface ConnectivityController : ConnectivityReceiver.ConnectivityListener {
        val context: Context?
    }
}
