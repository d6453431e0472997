/*
 * Runs AsyncSession end to end against an in-process AsyncServer stub under Robolectric, with
 * ApiFactory.hostOverride pointing every session at that stub for the length of a test. Sessions
 * are made through session(), which attaches a Recorder that turns each listener callback into a
 * string such as "arrived:text" and registers the session for tearDown. Callbacks reach the test
 * through the main looper, so assertions go through await, which idles that looper in a polling
 * loop until an expected event string appears or ten seconds pass. The tests cover a visitor who
 * leaves and resumes the same chat, a chat closed by the agent, and start errors.
 */
package com.garrilio.async

import android.os.Looper
import com.garrilio.async.core.AsyncDetails
import com.garrilio.async.core.AsyncListener
import com.garrilio.async.stompclient.okhttpstompclient.OkStompClient
import com.garrilio.bold.ApiFactory
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.async.AsyncServer

@RunWith(RobolectricTestRunner::class)
class AsyncSessionTest {

    /** The access key of an "async:app1:123:456:789" account, as AsyncAccount splits it. */
    private val key = "123:456:789"
    /**
     * Created fresh for each test; its conversations map, answer, finish and lastCloseCode let the
     * tests drive and inspect the remote side.
     */
    private lateinit var server: AsyncServer
    /**
     * Every session made by session(), so tearDown can destruct it even when an assertion fails
     * part way through.
     */
    private val sessions = mutableListOf<AsyncSession>()

    /**
     * Appends to a CopyOnWriteArrayList so the test thread can scan events while callbacks append
     * from another thread without a ConcurrentModificationException.
     */
    private class Recorder : AsyncListener {
        val events = CopyOnWriteArrayList<String>()
        override fun chatStarted() { events += "started" }
        override fun messageReceived(messageId: String, message: String, timestamp: Long, sender: String) { events += "received:$message" }
        override fun messageArrived(messageId: String, message: String, timestamp: Long, sender: String) { events += "arrived:$message" }
        // Data comes before message, which gives
        // "error:503:ServiceUnavailable:malformed_access_key_error" in the start error test.
        override fun error(code: Int, message: String?, data: Any?) { events += "error:$code:$data:$message" }
        override fun chatEnded(endedReason: EndedReason) { events += "ended:$endedReason" }
        override fun onMissedFetched(status: Int) { events += "missed:$status" }
    }

    /**
     * The override is global, so tearDown has to reset it to null.
     */
    @Before fun setUp() {
        server = AsyncServer().start()
        ApiFactory.hostOverride = server.address
    }

    /**
     * Sessions are destructed before the override is cleared and the server stops.
     */
    @After fun tearDown() {
        sessions.forEach { it.destruct() }
        ApiFactory.hostOverride = null
        server.stop()
    }

    /**
     * The listener is set before the caller calls start, so the "started" event cannot be missed.
     */
    private fun session(recorder: Recorder) = AsyncSession(OkStompClient()).apply { listener = recorder; sessions += this }

    /** Waits for [condition], running what the session posts to the main thread meanwhile. */
    private fun await(what: String, condition: () -> Boolean) {
        // The deadline is taken once, so the whole wait is capped at ten seconds however many
        // polls it takes; check then throws IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Runs what has been posted to the main looper, then sleeps 10 ms so the network
            // threads can make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun visitorChatsWithTheAgentComesBackForMissedMessagesAndEnds() {
        val first = AsyncDetails(key, "app1", "visitor-1")
        val visitor = Recorder()
        val session = session(visitor)
        session.start(first)
        await("chat started") { "started" in visitor.events }
        // Called on a brand-new chat; nothing later in this session asserts its result.
        session.fetchMissed()
        session.send(timestamp = System.currentTimeMillis(), message = "Hello")
        await("message acknowledged") { "received:Hello" in visitor.events }
        // start filled in senderId on first, which was built without one; the server keys
        // conversations by that id as a string.
        val sender = first.senderId.toString()
        assertEquals(listOf("Hello"), server.conversations.getValue(sender).messages.map { it.text })
        server.answer(sender, "Hi, how can I help?")
        await("agent answer") { "arrived:Hi, how can I help?" in visitor.events }
        session.destruct()

        // The agent answers while the visitor is away; the visitor comes back to the same chat.
        server.answer(sender, "Are you still there?")
        // Carrying over lastReceivedId is what the later assertion depends on: only the answer
        // sent while away counts as missed, not the one the first session already saw.
        val again = AsyncDetails(key, "app1", first.userInfo).apply {
            senderId = first.senderId
            lastReceivedId = first.lastReceivedId
            shouldStartNewChat = false
        }
        val back = Recorder()
        val resumed = session(back)
        resumed.start(again)
        await("chat resumed") { "started" in back.events }
        resumed.fetchMissed()
        await("missed messages fetched") { "missed:0" in back.events }
        assertEquals(listOf("arrived:Are you still there?"), back.events.filter { it.startsWith("arrived") })
        // Resuming an open chat keeps the sender id, unlike the closed chat in the next test.
        assertEquals(first.senderId, again.senderId)

        // Cleared so the wait below sees this socket's close and not the one left by destructing
        // the first session.
        server.lastCloseCode = null
        resumed.end(false)
        await("chat ended") { back.events.any { it.startsWith("ended") } }
        assertEquals("ended:Visitor", back.events.last())
        assertEquals("visitor", server.conversations.getValue(sender).endedBy)
        // 1000 is the WebSocket close code for a normal closure.
        await("socket closed") { server.lastCloseCode == 1000 }
    }

    /**
     * After the agent closes the chat, starting again with the closed sender and
     * shouldStartNewChat false still yields a new sender id with an open conversation.
     */
    @Test fun agentEndsTheChatAndAClosedChatStartsUnderANewSender() {
        val details = AsyncDetails(key, "app1", "visitor-2")
        val visitor = Recorder()
        session(visitor).start(details)
        await("chat started") { "started" in visitor.events }
        // Non-null here because start set it before "started" was reported.
        val closed = details.senderId!!
        server.finish(closed.toString())
        await("chat ended") { "ended:Operator" in visitor.events }

        val again = AsyncDetails(key, "app1", "visitor-2").apply { senderId = closed; shouldStartNewChat = false }
        val back = Recorder()
        session(back).start(again)
        await("new chat started") { "started" in back.events }
        assertNotEquals(closed, again.senderId)
        assertTrue(server.conversations.getValue(again.senderId.toString()).open)
    }

    @Test fun startErrorsReachTheListener() {
        val malformed = Recorder()
        // The key does not have the form of [key], so the start fails with a 503 error carrying
        // the malformed key message.
        session(malformed).start(AsyncDetails("no-account", "app1", "visitor-3"))
        await("malformed key error") { malformed.events.isNotEmpty() }
        assertEquals(listOf("error:503:ServiceUnavailable:malformed_access_key_error"), malformed.events)

        // start-chat goes to a topic the server does not consume, so no ack comes.
        val unanswered = Recorder()
        val session = session(unanswered)
        // Keeps everything the default fetcher returns and changes only outgoingChannel.
        session.asyncDetailsFetch = { AsyncSession.defaultAsyncDetailsFetcher(it).apply { outgoingChannel = "/app/0/nowhere" } }
        // ackTimeout is set to 500 so the missing acknowledgement becomes an error within await's
        // limit.
        session.start(AsyncDetails(key, "app1", "visitor-4").apply { ackTimeout = 500 })
        await("missing ack error") { unanswered.events.isNotEmpty() }
        // single() also checks that exactly one event came; the event is the assertion message, so
        // a failure shows it.
        assertTrue(unanswered.events.single(), unanswered.events.single().startsWith("error:503:NoConnection:Ack message timeout"))
    }
}
