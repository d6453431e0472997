/*
 * Adapts a STOMP client to IStompClient: each connect builds an anonymous StompClient whose
 * callbacks route socket and frame events into parseFrame and into listener notifications launched
 * on crScope. The listener is held only through a SoftReference, so every notification reads it
 * afresh and is skipped when it is gone. The attemptReconnect flag is shared by reconnect,
 * onConnection, isInternalDisconnection, onStompConnected and onReconnected. It decides whether
 * errors and disconnections reach the listener and whether it hears onCreated/onConnected or
 * onReconnected. connectJob acts as a watchdog that a CONNECTED frame cancels.
 */
package com.garrilio.async.stompclient.okhttpstompclient

import android.util.Log
import com.garrilio.async.core.DisconnectReason
import com.garrilio.async.core.IStompClient
import com.garrilio.async.core.StompClientListener
import com.garrilio.async.core.WS_STATUS_ERROR
import com.garrilio.async.core.WS_STATUS_HOST_UNAVAILABLE
import com.garrilio.async.core.WS_STATUS_OK
import com.garrilio.async.stompclient.okhttpstompclient.implementation.StompClient
import com.garrilio.async.stompclient.okhttpstompclient.model.Frame
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.softRef
import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressWarnings("TooGeneralExceptionCaught")
class OkStompClient: IStompClient {

    /**
     * Replaced on every connect and nulled by release; public calls use ?. and do nothing while it
     * is null.
     */
    private var stompClient: StompClient? = null
    /**
     * Added to topics on subscribe/unsubscribe and stripped from incoming destinations, e.g. topic
     * "orders" becomes "/queue/orders".
     */
    private val destinationPrefix = "/queue/"
    /**
     * Watchdog started by connectStomp; cancelled when CONNECTED arrives or when connectStomp runs
     * again.
     */
    internal var connectJob: Job? = null

    internal val crScope = IOScope()
    override var enableAutoReconnection = true
    /**
     * True from the first scheduled reconnect until a CONNECTED frame arrives and onReconnected
     * clears it.
     */
    internal val attemptReconnect = AtomicBoolean(false)
    /**
     * Soft reference, so this client does not keep the listener strongly reachable.
     */
    var sListener: SoftReference<StompClientListener?> = SoftReference<StompClientListener?>(null)
    override var listener: StompClientListener?
        get() = sListener.get()
        set(value) { sListener = value.softRef()}

    override val isConnected
        get() = stompClient?.isConnected() ?: false


    /**
     * Builder-style setter returning this for chaining.
     */
    fun withAutoReconnection(enable: Boolean): OkStompClient {
        enableAutoReconnection = enable
        return this
    }

    /**
     * The listener is cleared and auto-reconnection disabled before disconnecting, so the final
     * close neither triggers reconnect nor reaches a listener.
     */
    override fun release() {
        sListener.clear()

        crScope.cancel()

        enableAutoReconnection = false
        stompClient?.run {
            if (isConnected()) disconnect(WS_STATUS_OK, "user")
        }
        stompClient = null
    }

    /**
     * A null heartBeat falls back to StompClient.DefaultHeartBeat; timeout serves both as the
     * reconnect delay and as the CONNECTED watchdog period.
     */
    override fun connect(destination: String, timeout: Long, heartBeat: Pair<Long, Long>?) {
        Log.i("stompClient",
            "Connecting to stomp server on: $destination. " +
                    "(In case of connection failure, make sure stomp server address is valid.)"
        )

        stompClient = object : StompClient(destination, heartBeat ?: StompClient.DefaultHeartBeat) {

            override fun onStompError(reason: String, errorMessage: String) {
                Log.e("stompClient", "onStompError : " +
                        "isConnected: ${isConnected()}, " +
                        "attemptReconnect:${attemptReconnect.get()}, " +
                        "error: $reason: $errorMessage")

                // Errors during a reconnect attempt are not reported, so repeated failures while
                // retrying stay silent.
                if (!attemptReconnect.get()) {
                    listener?.run {
                        crScope.launch {
                            onError(reason, errorMessage)
                        }
                    }
                }
                if (enableAutoReconnection)
                    reconnect()
            }

            private fun reconnect() {
                synchronized(attemptReconnect){
                    // The first failure while connected sets the flag via getAndSet (returns
                    // false) and reconnects with zero delay; later failures, flag already true,
                    // wait timeout before retrying. It shares a lock with onConnection.
                    if (isConnected() || attemptReconnect.get()) {
                        crScope.launch {
                            delay(if (attemptReconnect.getAndSet(true)) timeout else 0)
                            connectWebSocket()
                        }
                    }
                }
            }

            override fun onConnection(connected: Boolean) {
                Log.d("stompClient",
                    "web socket connection established : " +
                            "connected: $connected, attemptReconnect: ${attemptReconnect.get()}")

                // Wait till Stomp is connected before calling onConnected hook in attemptReconnect
                listener?.takeIf { connected }?.let { ready ->
                    synchronized(attemptReconnect) {
                        if (attemptReconnect.get()) {
                            Log.d("stompClient", "onConnection : socket was reconnected ")
                        } else {
                            Log.d("stompClient", "onConnection : socket was connected ")
                            crScope.launch { ready.onCreated() }
                        }
                    }
                }
            }

            override fun onDisconnection(code: Int, reason: String?) {
                Log.d("stompClient", "onDisconnected : [$code], \"$reason\"")

                // Disconnections judged internal are hidden from the listener.
                if (!isInternalDisconnection(code, reason)) {
                    Log.d("stompClient", "onDisconnected : passing disconnected to listener, code: $code, reason: $reason")

                    listener?.run {
                        crScope.launch {
                            onDisconnected(DisconnectReason.create(code, reason))
                        }
                    }
                }
            }

            // With auto-reconnect: during a reconnect the disconnect is internal; a socket failure
            // while disconnected, or a WS_STATUS_OK close, is external; anything else is treated
            // as internal. Without auto-reconnect every disconnect is external.
            private fun isInternalDisconnection(code: Int, reason: String?): Boolean {

                if (enableAutoReconnection) {
                    if (attemptReconnect.get()) {
                        return true
                    }

                    if ((!isConnected() && isSocketFailure(code)) || code == WS_STATUS_OK) {
                        return false
                    }

                    Log.e("stompClient", "isInternalDisconnection: Unknown behavior, treat as internal, code: $code, reason: $reason")
                    return true
                }

                return false
            }

            override fun onStompMessage(frame: Frame) {
                Log.d("stompClient", "onStompMessage : $frame")
                parseFrame(frame)
            }

            // Any earlier watchdog is cancelled first. When timeout is positive and no CONNECTED
            // frame cancels the job within it, an error and a WS_STATUS_ERROR disconnection are
            // raised, which can start a reconnect.
            override fun connectStomp(){
                connectJob?.cancel()
                connectJob = crScope.launch {
                    super.connectStomp()

                    // Failure case is in case when STOMP CONNECTED frame is never received
                    if (timeout <= 0) return@launch
                    delay(timeout)

                    Log.e("stompClient", "!!! timeout: CONNECTED frame was not received in ${timeout}s")
                    onStompError("Connect timeout", "error: timeout, failed to connect to stomp server")
                    onDisconnection(WS_STATUS_ERROR, "error: timeout, failed to connect to stomp server")
                }
            }
        }
    }

    /**
     * Only MESSAGE, CONNECTED and ERROR are handled; other commands are ignored.
     */
    internal fun parseFrame(frame: Frame){
        when (frame.command) {
            "MESSAGE" -> {
                // Unlike the other notifications, onMessage runs synchronously on the calling
                // thread; its exceptions are caught and printed so frame handling continues.
                try {
                    listener?.run {
                        var destination = frame.findFirstHeader("subscription", "destination")

                        // replace removes every occurrence, e.g. "/queue/orders" becomes "orders";
                        // a null header stays null.
                        destination = destination?.replace(destinationPrefix,"")
                        onMessage(destination, frame.body)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
            "CONNECTED" -> {
                // Stops the connect watchdog before reporting the connection.
                connectJob?.cancel()
                onStompConnected()
            }
            "ERROR" -> {
                listener?.run {
                    crScope.launch {
                        var message = frame.body
                        // The message falls back from body to the "message" header, then to the
                        // headers, then to "".
                        if (message.isNullOrEmpty()) {
                            message = frame.getHeader("message")
                                ?: frame.headers ?: ""
                        }

                        onError("Unknown", message)
                    }
                }
            }
        }
    }

    private fun onStompConnected() {
        // While reconnecting the listener gets onReconnected; otherwise it gets onConnected.
        attemptReconnect.get().with(::onReconnected).otherwise {
            listener?.run {
                crScope.launch { onConnected() }
            }
        }
    }

    // Runs the block when the receiver is true, passing the receiver on
    fun Boolean.with(block: () -> Unit): Boolean {
        if (this) block()
        return this
    }

    // Runs the block when the receiver is false, passing the receiver on
    fun Boolean.otherwise(block: () -> Unit): Boolean {
        if (!this) block()
        return this
    }

    /**
     * Clearing the flag makes the next failure reconnect immediately and report errors again.
     */
    internal fun onReconnected() {
        attemptReconnect.set(false)

        listener?.run {
            crScope.launch { onReconnected() }
        }
    }

    override fun disconnect(statusCode: Int, reason: String?) {
        stompClient?.disconnect(statusCode, reason)
    }

    override fun subscribe(topic: String, id: String) {
        // The prefixed topic is passed as both arguments.
        stompClient?.subscribe(destinationPrefix+topic, destinationPrefix+topic)
    }

    override fun unsubscribe(topic: String, id: String) {
        stompClient?.unSubscribe(destinationPrefix+topic, destinationPrefix+topic)
    }

    override fun send(topic: String?, message: String, messageId: String?) {

        // Without a messageId a plain message is sent; with one, a SEND frame carries it in a
        // "message-id" header.
        if (messageId == null)
            stompClient?.sendMessage(topic, message)

        else
            stompClient?.sendFrame(Frame().setSend(topic, message)
                .append("message-id", messageId))
    }

    /**
     * Codes that isInternalDisconnection counts as socket failures.
     */
    internal fun isSocketFailure(code: Int) = (code == WS_STATUS_HOST_UNAVAILABLE || code == WS_STATUS_ERROR)
}
