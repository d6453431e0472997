/*
 * Tests two messaging rules. MessageSendingManager resends an unacknowledged message until its
 * tries run out and stops once an acknowledgment arrives. AsyncSession holds agent answers that
 * arrive during a history fetch, then shows each message once. Results arrive on other threads, so
 * the tests poll with await and collect into thread-safe lists.
 */
package com.garrilio.async

import com.garrilio.async.core.AsyncDetails
import com.garrilio.async.core.AsyncListener
import com.garrilio.async.core.AsyncMessage
import com.garrilio.async.core.IStompClient
import com.garrilio.async.core.IncomingContent
import com.garrilio.async.core.IncomingMessage
import com.garrilio.async.core.StompClientListener
import com.garrilio.async.core.UserContent
import com.garrilio.async.core.UserMessage
import com.garrilio.async.core.conversationAckMsg
import com.garrilio.async.core.conversationMsg
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsyncMessagingRulesTest {

    /**
     * Polls every 10 ms and fails with the given label after 5 seconds, so a lost callback fails
     * the test instead of hanging it.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    @Test fun unacknowledgedMessagesAreResentThenFailAndAnAckStopsTheResending() {
        val manager = MessageSendingManager()
        val posts = CopyOnWriteArrayList<String>()
        val removed = CopyOnWriteArrayList<String>()
        // Each removal is recorded as the message text plus "acked" for a null error or "failed"
        // otherwise.
        manager.onMessageRemoved = { sent, _, error -> removed += "${sent.content.text}:${if (error == null) "acked" else "failed"}" }
        // The server acknowledges "ok" at once, before its send has returned, and never "lost".
        manager.post = { message, _ ->
            posts += message.payload.content.text ?: ""
            if (message.payload.content.text == "ok")
                manager.onMessage(IncomingMessage(conversationAckMsg, IncomingContent()).apply { responseTo = message.id })
        }
        manager.activate()
        manager.outgoing.resume()
        listOf("lost", "ok").forEach {
            val content = UserContent(it)
            // The expected posts below show "lost" sent three times, matching the 3 passed here,
            // and "ok" once.
            manager.add(MessageJobData(AsyncMessage("app", UserMessage(conversationMsg, content.messageId!!, content), "1"), "/app/1/outgoing", 100, 3))
        }
        await("both messages removed") { removed.size == 2 }
        // The extra wait lets any late resend reach posts before they are checked.
        Thread.sleep(300)
        // The expected order has "ok" posted only after all three tries of "lost", so the messages
        // go out one at a time.
        assertEquals(listOf("lost", "lost", "lost", "ok"), posts)
        // Compared as a set, so the order of removals is not checked.
        assertEquals(setOf("lost:failed", "ok:acked"), removed.toSet())
    }

    /** Carries the session's frames to the test: what it sends, and what the server answers. */
    private class Wire : IStompClient {
        override var listener: StompClientListener? = null
        override var enableAutoReconnection = false
        override val isConnected = true
        val sent = CopyOnWriteArrayList<JsonObject>()
        @Volatile var connected = false
        override fun connect(destination: String, timeout: Long, heartBeat: Pair<Long, Long>?) { connected = true }
        override fun disconnect(statusCode: Int, reason: String?) {}
        override fun subscribe(topic: String, id: String) {}
        override fun unsubscribe(topic: String, id: String) {}
        override fun send(topic: String?, message: String, messageId: String?) { sent += JsonParser.parseString(message).asJsonObject }
        /**
         * Returns the id of the last sent payload of the given type, so an answer can point back
         * at it through responseTo.
         */
        fun request(type: String) = sent.last { it["payload"].asJsonObject["type"].asString == type }["payload"].asJsonObject["id"].asString
        /**
         * Builds a JSON frame with type, responseTo and content and delivers it straight to the
         * session's listener on the test thread.
         */
        fun answer(type: String, responseTo: String? = null, content: Map<String, Any?> = emptyMap()) =
            listener!!.onMessage("42", Gson().toJson(mapOf("type" to type, "responseTo" to responseTo, "content" to content)))
    }

    @Test fun anAgentAnswerReceivedWhileTheHistoryIsFetchedShowsOnce() {
        val arrived = CopyOnWriteArrayList<String>()
        val wire = Wire()
        val session = AsyncSession(wire).apply {
            listener = object : AsyncListener { override fun messageArrived(messageId: String, message: String, timestamp: Long, sender: String) { arrived += message } }
            asyncDetailsFetch = { it.apply { outgoingChannel = "/app/1/outgoing" } }
        }
        // The visitor comes back to chat 42, having seen the agent's message m1.
        session.start(AsyncDetails("1:2:3", "app", "visitor").apply { senderId = 42; shouldStartNewChat = false; lastReceivedId = "m1" })
        await("connect") { wire.connected }
        // Called by hand, because Wire's connect only sets a flag.
        session.onConnected()
        await("start-chat") { wire.sent.isNotEmpty() }
        // Acknowledges start-chat with a "chatwithagent" status, pointing at the id of the
        // start-chat request.
        wire.answer("start-chat-ack", wire.request("start-chat"), mapOf("status" to "chatwithagent"))
        session.fetchMissed()
        await("get-history") { wire.sent.any { it["payload"].asJsonObject["type"].asString == "get-history" } }

        // m2 arrives live while the history request is open. The empty list checked next shows it
        // is held back, not shown.
        wire.answer("agent-answer", null, mapOf("text" to "two", "timestamp" to 2, "messageId" to "m2"))
        assertEquals(emptyList<String>(), arrived)
        // The history repeats m2 and adds m3. After the ack, each shows once in timestamp order
        // and lastReceivedId moves to m3.
        wire.answer("history", null, mapOf("messages" to listOf(
            mapOf("text" to "two", "timestamp" to 2, "messageId" to "m2"), mapOf("text" to "three", "timestamp" to 3, "messageId" to "m3"))))
        wire.answer("get-history-ack", wire.request("get-history"))
        assertEquals(listOf("two", "three"), arrived)
        assertEquals("m3", session.asyncDetails.lastReceivedId)
        // Once the history is in, no history timeout holds the next answer back.
        Thread.sleep(200)
        wire.answer("agent-answer", null, mapOf("text" to "four", "timestamp" to 4, "messageId" to "m4"))
        assertEquals(listOf("two", "three", "four"), arrived)
        session.destruct()
    }
}
