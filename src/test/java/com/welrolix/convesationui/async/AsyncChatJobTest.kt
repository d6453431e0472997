/*
 * Runs the asynchronous agent chat end to end under Robolectric against a stub async server. The
 * stub bot server is also used for a handover from the bot. ApiFactory.hostOverride points the SDK
 * at the async server for the life of each test, and stop() clears it again after destroying the
 * controller. The tests drive the sample host app or ChatController through the view tree, and
 * they read what the SDK did back from the server's recorded conversations, the controller's scope
 * and the states the host listener collected.
 */
package com.welrolix.convesationui.async

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garrilio.bold.ApiFactory
import com.garrilio.core.StateEvent
import com.sdk.common.BasicActivity
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.views.SendView
import com.welrolix.convesationui.views.StatusView
import com.welrolix.convesationui.views.chatelement.BubbleContentView
import com.welrolix.sdkcore.model.StatementScope
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.async.AsyncServer
import stubs.bot.BotServer
import testing.waitUntil

// A tall screen, so that the whole chat is laid out and read.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class AsyncChatJobTest {

    /**
     * The server starts when the test is constructed, and the API host is redirected to it before
     * any chat is built.
     */
    private val server = AsyncServer().start().also { ApiFactory.hostOverride = it.address }
    /**
     * A copy-on-write list, so the host listener can add states while a waiting test iterates over
     * them.
     */
    private val states = CopyOnWriteArrayList<StateEvent>()
    private val host = object : ChatEventListener {
        override fun onChatStateChanged(stateEvent: StateEvent) { states += stateEvent }
    }
    private lateinit var controller: ChatController
    private var screen: View? = null

    @After
    fun stop() {
        // The controller is destroyed first, then the host override is cleared and the server
        // stopped.
        controller.destruct()
        ApiFactory.hostOverride = null
        server.stop()
    }

    /**
     * Polls every 20 ms for up to 15 seconds. On timeout the message lists every non-empty text on
     * screen.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = waitUntil(Duration.ofMillis(20), { "timed out waiting for $what; screen: ${texts()}" }, seconds = 15, condition = condition)

    /**
     * Depth-first list of the root and all its descendants. Null until sample() or a test sets
     * screen.
     */
    private fun views(view: View? = screen): List<View> = listOfNotNull(view) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /** The sample host app, started by an Intent with these extras. */
    private fun sample(vararg extras: Pair<String, String>) = Robolectric.buildActivity(BasicActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BasicActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })
        .setup().get().also { screen = it.window.decorView; controller = it.chatController }

    /**
     * Picks the last TextView whose text matches exactly. If that view has no click listener, its
     * parent is clicked instead.
     */
    private fun click(text: String) = views().filterIsInstance<TextView>().last { it.text.toString() == text }
        .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    private fun type(text: String) {
        views().filterIsInstance<EditText>().single().setText(text)
        // The single input is filled and sent through the SendView's altSend button.
        views().filterIsInstance<SendView>().single().altSend.performClick()
    }

    /** The resource of the status icon on the visitor's bubble that shows [text]. */
    private fun statusIcon(text: String) = views().filterIsInstance<BubbleContentView>()
        .singleOrNull { bubble -> views(bubble).any { (it as? TextView)?.text?.toString() == text } }
        ?.let { views(it).filterIsInstance<StatusView>().single().compoundDrawables.filterNotNull().singleOrNull() }
        ?.let { shadowOf(it).createdFromResId }

    @Test
    fun visitorChatsWithTheAgentThroughADroppedConnectionAndEndsTheChat() {
        // The async key together with the host extra makes the sample app start an async chat
        // against the stub server.
        val activity = sample("apiKey" to "async:app1:123:456:789", "host" to server.address)
        waitFor("chat started") { activity.getString(R.string.async_chat_start) in texts() && server.conversations.isNotEmpty() }
        // Exactly one conversation must exist, and its key identifies the visitor in every later
        // server call.
        val sender = server.conversations.keys.single()

        type("Hello")
        // The visitor's bubble shows status_ok once the server has taken the message.
        waitFor("sent status") { statusIcon("Hello") == R.drawable.status_ok }
        assertEquals(listOf("Hello"), server.conversations.getValue(sender).messages.map { it.text })

        // The agent's message carries the name "Dana", which must appear on screen as its own
        // text.
        server.answer(sender, "Hi, I am Dana", "Dana")
        waitFor("agent answer with the agent's name") { "Hi, I am Dana" in texts() && "Dana" in texts() }

        // The connection is cut; what the agent writes meanwhile comes with the history once the client is back.
        server.drop(sender)
        // This answer is written while the connection is dropped, so it can only arrive with the
        // history.
        server.answer(sender, "Are you still there?", "Dana")
        waitFor("the missed answer") { "Are you still there?" in texts() }
        // Another 500 ms pass, then the missed answer must appear exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, texts().count { it == "Are you still there?" })

        click(activity.getString(R.string.end_chat))
        waitFor("ended by the visitor") { activity.getString(R.string.chat_ended_by_user) in texts() }
        // The server records the visitor as the side that ended the conversation.
        assertEquals("visitor", server.conversations.getValue(sender).endedBy)
    }

    @Test
    fun agentEndsAChatHandedOverByTheBotAndTheBotComesBack() {
        // A separate bot server for this test only. The finally block stops it, since stop()
        // covers only the async server.
        val bot = BotServer().start()
        try {
            val activity = sample("apiKey" to "key", "account" to "acme", "kb" to "help", "host" to bot.host)
            waitFor("bot welcome") { texts().any { "I am the help bot" in it } }
            type("message later")
            // "message later" makes the bot offer the async channel "Message an agent".
            waitFor("async channel") { "Message an agent" in texts() }
            click("Message an agent")
            waitFor("async chat started") { activity.getString(R.string.async_chat_start) in texts() && server.conversations.isNotEmpty() }
            // Once the async chat has started, the controller's scope is AsyncScope.
            assertEquals(StatementScope.AsyncScope, controller.scope)
            // The conversation is finished from the server side, as the agent would do.
            server.finish(server.conversations.keys.single())
            waitFor("ended by the agent") { activity.getString(R.string.chat_ended_by_operator) in texts() }
            // After the agent ends the chat, the scope returns to NanoBotScope.
            waitFor("back to the bot") { controller.scope == StatementScope.NanoBotScope }
        } finally {
            bot.stop()
        }
    }

    @Test
    fun aKeyWithoutANumericAccountIsRefusedAsMalformed() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The key's third segment is "acme" rather than a number. The controller is stored so that
        // stop() can destroy it.
        controller = ChatController.Builder(activity).chatEventListener(host).build(AsyncAccount("async:app1:acme:456:789"), object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, result.fragment).commitNow() }
        })
        waitFor("unavailable") { states.any { it.state == "Unavailable" } }
        // Exactly one Unavailable state arrives, with the malformed-key error as its data.
        assertEquals("malformed_access_key_error", states.single { it.state == "Unavailable" }.data)
        // The server never saw a conversation for the refused key.
        assertEquals(emptyList<Any>(), server.conversations.keys.toList())
    }
}
