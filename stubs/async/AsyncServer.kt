// Replacement of the async messaging server for this project's tests and start (loopback only):
// the getAsyncChatConfig request over HTTP and STOMP 1.2 over a websocket, keeping each
// conversation and its messages; the agent's side is played through the operator endpoints.
// Start: see README, "Replacement servers".
package stubs.async

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AsyncServer(private val brandings: Map<String, String> = mapOf("api#chat#operator" to "Agent")) {

    class Entry(val messageId: String, val text: String, val timestamp: Long, val agentName: String?)

    class Conversation(val accountId: String, val senderId: String) {
        val messages = mutableListOf<Entry>()
        @Volatile var open = true
        @Volatile var endedBy: String? = null
    }

    private class Subscription(val socket: WebSocket, val id: String)

    val conversations = ConcurrentHashMap<String, Conversation>()
    private val subscriptions = ConcurrentHashMap<String, Subscription>()
    private val ids = AtomicLong()
    private val gson = Gson()
    private val server = MockWebServer()
    private val topic = Regex("/app/(\\d+)/outgoing")

    /** The close code of the last websocket a client closed. */
    @Volatile var lastCloseCode: Int? = null

    val port: Int get() = server.port
    /** What the setting beside EndpointConfig is set to, to reach this server. */
    val address: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): AsyncServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.shutdown()

    private fun json(status: Int, body: Any) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, mapOf("error" to "bad request"))
        val path = url.encodedPath
        Regex("/aid/(\\d+)/rest/json/v1/getAsyncChatConfig").matchEntire(path)?.let {
            // Basic authorization: the account id as user, the access key as password.
            val user = request.getHeader("Authorization")?.removePrefix("Basic ")
                ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }?.substringBefore(':')
            if (user != it.groupValues[1])
                return json(403, mapOf("errorCode" to "403", "reason" to "forbidden_error", "error" to "not authorized for this account"))
            return json(200, mapOf("Status" to "success", "StompUrl" to "ws://127.0.0.1:$port/stomp",
                "OutgoingTopicId" to "/app/${it.groupValues[1]}/outgoing", "Brandings" to brandings))
        }
        val sender = url.queryParameter("sender")
        return try {
            when (path) {
                "/stomp" -> MockResponse().withWebSocketUpgrade(StompConnection())
                "/operator/conversations" -> json(200, conversations.values.map {
                    mapOf("senderId" to it.senderId, "open" to it.open, "endedBy" to it.endedBy, "messages" to it.messages)
                })
                "/operator/answer" -> json(200, mapOf("messageId" to
                        answer(sender ?: "", request.body.readUtf8(), url.queryParameter("agent") ?: "Agent")))
                "/operator/finish" -> json(200, mapOf("finished" to finish(sender ?: "")))
                "/operator/drop" -> json(200, mapOf("dropped" to drop(sender ?: "")))
                else -> json(404, mapOf("error" to "not found"))
            }
        } catch (e: IllegalStateException) {
            json(409, mapOf("error" to e.message))
        }
    }

    /** The agent answers in the visitor's open conversation; returns the message id. */
    fun answer(senderId: String, text: String, agentName: String = "Agent"): String {
        val conversation = conversations[senderId]?.takeIf { it.open } ?: error("no open conversation for $senderId")
        val entry = Entry(nextId(), text, System.currentTimeMillis(), agentName)
        conversation.messages.add(entry)
        deliver(senderId, "agent-answer", null, entry.content())
        return entry.messageId
    }

    /** The agent ends the conversation. */
    fun finish(senderId: String): Boolean {
        val conversation = conversations[senderId]?.takeIf { it.open } ?: error("no open conversation for $senderId")
        conversation.open = false
        conversation.endedBy = "agent"
        deliver(senderId, "finish-chat", null, mapOf("messageId" to nextId(), "timestamp" to System.currentTimeMillis()))
        return true
    }

    /** Cuts the visitor's connection abruptly, with no close frame, as a lost network does. */
    fun drop(senderId: String): Boolean {
        val socket = subscriptions.remove("/queue/$senderId")?.socket ?: error("no connection for $senderId")
        (RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(socket) as RealWebSocket.Streams).sink.close()
        return true
    }

    private fun nextId() = "srv-${ids.incrementAndGet()}"

    private fun Entry.content() = mapOf("text" to text, "timestamp" to timestamp, "messageId" to messageId, "agentName" to agentName)

    /** Sends a MESSAGE to the visitor's queue; with no subscriber it is kept only in the conversation. */
    private fun deliver(senderId: String, type: String, responseTo: String?, content: Map<String, Any?>) {
        val destination = "/queue/$senderId"
        val subscription = subscriptions[destination] ?: return
        val body = gson.toJson(mapOf("type" to type, "responseTo" to responseTo, "content" to content))
        subscription.socket.send(frame("MESSAGE", body, "subscription" to subscription.id,
            "destination" to destination, "message-id" to nextId(), "content-type" to "application/json"))
    }

    private fun onSend(accountId: String, message: JsonObject) {
        val sender = message.get("sender").asString
        val payload = message.getAsJsonObject("payload")
        val type = payload.get("type").asString
        val id = payload.get("id")?.asString
        val content = payload.getAsJsonObject("content") ?: JsonObject()
        fun ack(extra: Map<String, Any?> = emptyMap()) =
            deliver(sender, "$type-ack", id, mapOf("messageId" to nextId(), "timestamp" to System.currentTimeMillis()) + extra)
        when (type) {
            "start-chat" -> {
                val conversation = conversations.getOrPut(sender) { Conversation(accountId, sender) }
                ack(mapOf("status" to if (conversation.open) "chatwithagent" else "closed"))
            }
            "conversation" -> {
                val conversation = conversations[sender]?.takeIf { it.open && it.accountId == accountId }
                    ?: return ack(mapOf("error" to "no open conversation"))
                val messageId = content.get("messageId")?.asString ?: nextId()
                synchronized(conversation) {
                    if (conversation.messages.none { it.messageId == messageId })
                        conversation.messages.add(Entry(messageId, content.get("text")?.asString ?: "",
                            content.get("timestamp")?.asLong ?: System.currentTimeMillis(), null))
                }
                ack()
            }
            "get-history" -> {
                val agentMessages = conversations[sender]?.messages?.filter { it.agentName != null }.orEmpty()
                val last = content.get("lastReceivedMessageId")?.asString
                val after = agentMessages.indexOfFirst { it.messageId == last }
                // The history goes out first: sent right behind the ack it could overtake the
                // client's handling of that ack, and the client takes a history that comes before it.
                deliver(sender, "history", null, mapOf("messageId" to nextId(), "timestamp" to System.currentTimeMillis(),
                    "messages" to agentMessages.drop(after + 1).map { it.content() }))
                ack()
            }
            "finish-chat" -> {
                conversations[sender]?.let { it.open = false; it.endedBy = "visitor" }
                ack()
            }
            else -> deliver(sender, "error", id, mapOf("error" to "unknown type $type"))
        }
    }

    private inner class StompConnection : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val (command, headers, body) = parse(text) ?: return
            when (command) {
                "CONNECT", "STOMP" -> webSocket.send(frame("CONNECTED", null, "version" to "1.2", "heart-beat" to "0,0"))
                "SUBSCRIBE" -> subscriptions[headers["destination"] ?: return] = Subscription(webSocket, headers["id"] ?: "")
                "UNSUBSCRIBE" -> subscriptions.entries.removeIf { it.value.socket == webSocket && it.value.id == headers["id"] }
                // A SEND to any other destination has no consumer here and is dropped.
                "SEND" -> topic.matchEntire(headers["destination"] ?: "")?.let {
                    onSend(it.groupValues[1], JsonParser.parseString(body).asJsonObject)
                }
                "DISCONNECT" -> headers["receipt"]?.let { webSocket.send(frame("RECEIPT", null, "receipt-id" to it)) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            lastCloseCode = code
            drop(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) { subscriptions.entries.removeIf { it.value.socket == webSocket } }
    }

    companion object {
        /**
         * Header names and values are written as given, without the STOMP 1.2 escaping of colons,
         * newlines and backslashes, and no content-length header is added.
         */
        fun frame(command: String, body: String?, vararg headers: Pair<String, String>) = buildString {
            append(command).append('\n')
            headers.forEach { (name, value) -> append(name).append(':').append(value).append('\n') }
            append('\n').append(body ?: "").append('\u0000')
        }

        fun parse(text: String): Triple<String, Map<String, String>, String>? {
            val frame = text.trimStart('\r', '\n').replace("\r\n", "\n").takeIf { it.isNotEmpty() } ?: return null
            val head = frame.substringBefore("\n\n")
            val lines = head.split('\n')
            val headers = LinkedHashMap<String, String>()
            // As STOMP 1.2 requires, the first of any repeated header is kept. Unlike STOMP 1.2,
            // header values are not unescaped, and content-length is not used: the body ends at
            // the first NUL.
            lines.drop(1).filter { ':' in it }.forEach { headers.putIfAbsent(it.substringBefore(':'), it.substringAfter(':')) }
            return Triple(lines[0], headers, frame.substringAfter("\n\n", "").substringBefore('\u0000'))
        }
    }
}

fun main(args: Array<String>) {
    val server = AsyncServer().start(System.getProperty("async.port", args.firstOrNull() ?: "0").toInt())
    println("async replacement at ${server.address} (config: /aid/<accountId>/rest/json/v1/getAsyncChatConfig, " +
            "STOMP: ws://127.0.0.1:${server.port}/stomp, operator: /operator/{conversations,answer?sender=&agent=,finish?sender=,drop?sender=})")
    Thread.currentThread().join()
}
