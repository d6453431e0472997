package com.garrilio.async.stompclient.okhttpstompclient.implementation

import android.util.Log
import com.garrilio.async.core.CONNECTION_ERROR
import com.garrilio.async.core.DISCONNECTION_ERROR
import com.garrilio.async.core.WS_STATUS_ERROR
import com.garrilio.async.core.WS_STATUS_HOST_UNAVAILABLE
import com.garrilio.async.core.WS_STATUS_OK
import com.garrilio.async.stompclient.okhttpstompclient.model.Frame
import com.garrilio.async.stompclient.okhttpstompclient.services.StompClientProvider
import com.garrilio.core.enableTLS
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.ProtocolException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * This is an abstract class that is responsible for establishing and maintaining connection to the server through
 * stomp protocol
 *
 * @constructor
 *
 * @param destination The WebSocket url, it will connect here immediately once initiated
 *
 * optional param @param heartBeat a pair of values times in second that indicates to the server at how many seconds
 * should it send or expects to receive a message from the client
 */
abstract class StompClient(private val destination: String, var heartBeat: Pair<Long, Long> = DefaultHeartBeat) :
    StompClientProvider {
    companion object {
        const val TAG = "stompClient"
        /**
         * Zero in both directions tells the server that no STOMP heart-beats are sent or expected.
         */
        val DefaultHeartBeat: Pair<Long, Long> = 0L to 0L
        /**
         * Seconds between OkHttp pings; zero or less disables them.
         */
        const val DefaultPingDuration = 20L
    }

    private var isWebSocketConnected = false

    var pingDuration = DefaultPingDuration

    private var ws: WebSocket? = null

    private var client: OkHttpClient? = null

    private lateinit var request: Request

    private lateinit var listener: WebSocketListener

    /**
     * Runs while the subclass is still being constructed. Callbacks arrive later on OkHttp's
     * thread, once the socket opens or fails.
     */
    init {
        setup()
        connectWebSocket()
    }

    /**
     * This function will based of if the connection established to the server
     *
     * @return True when a stable connection between the client and server has established or, False when the
     * connection per a break.
     */
     override fun isConnected(): Boolean = ws != null && isWebSocketConnected

    /**
     * This method will disconnect the client from the server by sending a server a stomp valid frame. the connection
     * will be considered dead immediately
     *
     * @param statusCode [DisconnectionCause], that indicates the reason for disconnecting
     * @param reason An optional reason for disconnecting the web socket from the server
     */
    override fun disconnect(statusCode: Int, reason: String?) {
        Log.d("stomp", "disconnect:")
        // The DISCONNECT frame must go out before closeWebSocket clears the connected flag,
        // because transmitFrame drops frames once the flag is false.
        transmitFrame(Frame().setDisconnection())
        // close returns false when the socket is missing or already closing, so onDisconnection
        // fires only on the first close.
        if (closeWebSocket(statusCode, reason))
            onDisconnection(statusCode, reason)
    }

    /**
     * This method will close the web socket that for the client has initiated
     *
     * @param statusCode can be any number but best to use [DisconnectionCause] code
     * @param reason is the optional reason message of disconnection
     *
     * @return returns false if the web socket wasn't initialized or was already closing
     */
    protected fun closeWebSocket(statusCode: Int, reason: String? = null) : Boolean {
        Log.d("stomp", "closeWebSocket: code:${statusCode} reason:${reason}")
        setWebSocketConnected(false)
        // The rebuilt client keeps every setting from setup, so a later connectWebSocket uses the
        // same pings, TLS and cookies.
        client = client?.newBuilder()?.build()
        return ws?.close(statusCode, reason) ?: false
    }

    /**
     *
     * This method convert the given values to a stomp subscription frame, then it sends it immediately to the server.
     * if provided subscription id is null, the function will use "sub-0".
     *
     * @param destination A WebSocket address, to subscribe to
     * @param id The subscription id, that should be maintained to unsubscribe later from the server. if it's null
     * "sub-0" is used
     *
     * @see unSubscribe
     */
    override fun subscribe(destination: String, id: String?) {
        // Subscribing and unsubscribing share the "sub-0" default, so null ids on both calls refer
        // to the same subscription.
        transmitFrame(Frame().setSubscribe(destination, id ?: "sub-0"))
    }

    /**
     * Unsubscribes from the given subscription id or WebSocket address
     *
     * @param destination A WebSocket address to unsubscribe from, if you subscribed to flow `/topic/....`
     * then you should provide the same for the unsubscription
     *
     * @param id The subscription id given on subscription, if it's null "sub-0" is used, the same
     * default as on subscription.
     *
     * @see subscribe
     */
    override fun unSubscribe(destination: String, id: String?) {
        transmitFrame(Frame().setUnsubscribe(destination, id ?: "sub-0"))
    }

    /**
     *
     * This function converts the given parameters to Stomp send frame and sends them with transmitting a frame function
     *
     * @param destination A WebSocket address to send the frame at
     * @param body The message body as a string
     */
    override fun sendMessage(destination: String?, body: String) {
        transmitFrame(Frame().setSend(destination, body))
    }

    /**
     * Sends the given frame as it is without any extra processing
     *
     * @param frame [Frame] object only stomp supported frames are acceptable
     */
    override fun sendFrame(frame: Frame) {
        transmitFrame(frame)
    }

    /**
     * This function is responsible to send the given frame to the server if client is connected to the server via WebSocket
     * if a connection was not available or broken during sending the function will trigger disconnection callback and
     * use the error callback as well
     *
     * @param frame the frame to be send
     *
     * @see onStompError
     * @see onDisconnection
     */
    private fun transmitFrame(frame: Frame) {
        // When not connected, the frame is dropped, not queued, and both error callbacks fire.
        if (ws != null && isWebSocketConnected) {
            Log.d(TAG, "transmitting frame [${frame.command}]\n$frame")
            try {
                if (!ws!!.send(frame.toString())) throw IllegalStateException("web socket rejected the frame")
            } catch (exception: Exception) {
                Log.e(TAG, "failed on socket connection")
                onStompError(DISCONNECTION_ERROR, exception.toString())
                // The reason becomes the prefix plus the exception class name, e.g. "error:
                // IllegalStateException".
                onDisconnection(WS_STATUS_ERROR,  "${SOCKET_ERROR_PREFIX} ${exception::class.java.simpleName}")
            }
        } else {
            Log.e(TAG, "No connected socket is available, passing error and disconnection.")
            onStompError(DISCONNECTION_ERROR, "Device not connected to the server")
            onDisconnection(WS_STATUS_ERROR,  "${SOCKET_ERROR_PREFIX} web socket not connected")
        }
    }

    /**
     * This function is used by subclasses to handle the errors that happens during sending a frame or connection to the server
     *
     * @param reason can be the class name or some identifier for the error type, as it can be used when dispatch the error
     * to the client application
     *
     * @param errorMessage should contain the message body of the error
     */
    protected abstract fun onStompError(reason: String, errorMessage: String)

    /**
     * This callback is triggered when either server or client disconnects
     *
     * @param code a web socket code that caused the connection to break, it can be provided by
     * client application or by the web socket if detected a problem on server side
     *
     * @param reason A message that provides a reason for socket closure
     */
    protected abstract fun onDisconnection(code: Int, reason: String?)

    /**
     * This callback is triggered once the web socket has opened and the stomp 'connect' frame was sent to the server
     *
     * @param connected true when the connection to the server was established
     */
    protected abstract fun onConnection(connected: Boolean)

    /**
     * A callback will be called each time new valid Stomp frame from the server has received
     *
     * @param frame the frame received
     */
    protected abstract fun onStompMessage(frame: Frame)

    /**
     * This method is responsible to set the client to initiate/ re-initiate connection to the server by sending a STOMP CONNECT FRAME
     * that oftentimes initiated by the client only.
     *
     * The first time it is called automatically once the web socket opens. If no connected socket is available,
     * a new web socket is created instead.
     */
    protected open fun connectStomp() {
        Log.d("stomp", "connectStomp: isWebSocketConnected:${isWebSocketConnected}")
        // Only a missing or not-yet-open socket yields null and opens a new socket. If send
        // returns false because the socket is closing or its queue is full, the result is not
        // null, so no reconnect happens.
        if (ws?.let{ if(isWebSocketConnected) it else null }
                ?.send(
                Frame().setConnection(destination)
                    .apply { append("heart-beat","${heartBeat.first},${heartBeat.second}") }.toString()
        ) == null){
            Log.e(TAG, "!!! ${if (ws == null) "WebSocket was not initialized" else "WebSocket is not connected"}, Trying to reconnect...")
            connectWebSocket()
        }
    }

    /**
     * Builds the http client, the upgrade request and the web socket listener
     */
    private fun setup() {
        client = OkHttpClient.Builder().retryOnConnectionFailure(true)
            .apply {
                followSslRedirects(true)
                followRedirects(true)
                enableTLS()
                // pingDuration is read here during construction. Later changes do not reach this
                // client or the clients rebuilt from it.
                if (pingDuration > 0) {
                    pingInterval(pingDuration, TimeUnit.SECONDS)
                }
                // Cookies live in memory for this client only and are accepted only from the
                // server that was contacted.
                cookieJar(JavaNetCookieJar(CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER) }))
            }
            .build()
        request = Request.Builder()
            .url(destination)
            .addHeader("User-Agent", "android client")
            .addHeader("Connection", "Upgrade")
            .addHeader("Origin", destination)
            .addHeader("Upgrade", "websocket")
            .build()
        listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("stomp", "onOpen: isconnected ${isConnected()}")
                // The flag must be set before connectStomp, which sends only while it is true.
                // Otherwise connectStomp would open a second socket.
                setWebSocketConnected(true)
                connectStomp()
                onConnection(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that arrive after the flag is cleared are dropped. Blank text, such as a
                // bare end-of-line heart-beat, is never parsed.
                if(isWebSocketConnected)
                    text
                        .takeIf { it.isNotBlank() }?.let {
                        onStompMessage(Frame().apply { parseFrame(text) })
                    }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("stomp", "onClosing: Socket can no longer receive messages, closing, code:${code} reason:${reason}")
                // When our close is already in progress, close returns false. That avoids a second
                // onDisconnection. The server's code and reason are passed on, not the 1000 we
                // echo.
                if (webSocket !== ws) webSocket.close(WS_STATUS_OK, null)
                else if(closeWebSocket(WS_STATUS_OK))
                    this@StompClient.onDisconnection(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("stomp", "onClosed: both sides were closed, code:${code} reason:${reason}")
                // Clearing ws makes isConnected false and makes the next connectStomp open a new
                // socket.
                if (webSocket === ws) ws = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                t.printStackTrace()
                val defaultMessage = "error: web socket failure: ${t::class.java.simpleName ?: "reason unknown"}"
                // error holds the numeric code for onDisconnection and code holds the text reason
                // for onStompError. Unknown host and protocol failures map to 11001
                // "ConnectionFailure"; any other failure maps to 1002 "Disconnected".
                val (error, code) = (if (t is UnknownHostException || t is ProtocolException) WS_STATUS_HOST_UNAVAILABLE to CONNECTION_ERROR else WS_STATUS_ERROR to DISCONNECTION_ERROR)
                onStompError(code, defaultMessage)
                onDisconnection(error, defaultMessage)
                // Cleared after the callbacks, which read isConnected; a reconnect may already hold a new socket.
                if (webSocket === ws) {
                    setWebSocketConnected(false)
                    ws = null
                }
            }
        }
    }

    /**
     * Opens a new web socket to the destination with the prepared request and listener
     */
    fun connectWebSocket() {
        Log.d("stomp", "connectWebSocket: creating new socket")
        // ws is assigned as soon as the connect is started, but isConnected stays false until
        // onOpen sets the flag.
        client?.newWebSocket(request, listener)?.let { ws = it }
    }

    /**
     * Once socket connected to the server it should set it to true
     * and once socket is closed or disconnected it has to be set to false
     */
    protected fun setWebSocketConnected(connected : Boolean) {
        Log.d("stomp", "setWebSocketConnected: ${connected}")
        isWebSocketConnected = connected
    }
}
