package com.welrolix.convesationui.async

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garrilio.bold.ApiFactory
import com.garrilio.core.StateEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.views.SendView
import com.welrolix.convesationui.views.StatusView
import com.welrolix.convesationui.views.chatelement.BubbleContentView
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.sdkcore.model.StatementScope
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.async.AsyncServer
import stubs.bot.BotServer

@RunWith(RobolectricTestRunner::class)
class AsyncChatJobTest {

    private val server = AsyncServer().start().also { ApiFactory.hostOverride = it.address }
    private val states = CopyOnWriteArrayList<StateEvent>()
    private val host = object : ChatEventListener {
        override fun onChatStateChanged(stateEvent: StateEvent) { states += stateEvent }
    }
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private lateinit var controller: ChatController
    private var fragment: Fragment? = null

    @After
    fun stop() {
        controller.destruct()
        ApiFactory.hostOverride = null
        server.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun views(view: View? = fragment?.view): List<View> = listOfNotNull(view) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    private fun show(account: AccountInfo) {
        controller = ChatController.Builder(activity).chatEventListener(host).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { fragment = result.fragment }
        })
        waitFor("chat fragment") { fragment != null }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment!!).commitNow()
    }

    private fun type(text: String) {
        views().filterIsInstance<EditText>().single().setText(text)
        views().filterIsInstance<SendView>().single().altSend.performClick()
    }

    /** The resource of the status icon on the visitor's bubble that shows [text]. */
    private fun statusIcon(text: String) = views().filterIsInstance<BubbleContentView>()
        .singleOrNull { bubble -> views(bubble).any { (it as? TextView)?.text?.toString() == text } }
        ?.let { views(it).filterIsInstance<StatusView>().single().compoundDrawables.filterNotNull().singleOrNull() }
        ?.let { shadowOf(it).createdFromResId }

    private fun started() = states.any { it.state == "started" }

    @Test
    fun visitorChatsWithTheAgentThroughADroppedConnectionAndEndsTheChat() {
        show(AsyncAccount("async:app1:123:456:789"))
        waitFor("chat started") { started() && activity.getString(R.string.async_chat_start) in texts() }
        val sender = server.conversations.keys.single()

        type("Hello")
        waitFor("sent status") { statusIcon("Hello") == R.drawable.status_ok }
        assertEquals(listOf("Hello"), server.conversations.getValue(sender).messages.map { it.text })

        server.answer(sender, "Hi, I am Dana", "Dana")
        waitFor("agent answer with the agent's name") { "Hi, I am Dana" in texts() && "Dana" in texts() }

        // The connection is cut; what the agent writes meanwhile comes with the history once the client is back.
        server.drop(sender)
        server.answer(sender, "Are you still there?", "Dana")
        waitFor("reconnected with the missed answer") { states.any { it.state == "reconnected" } && "Are you still there?" in texts() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, texts().count { it == "Are you still there?" })

        controller.endChat(false)
        waitFor("ended by the visitor") { activity.getString(R.string.chat_ended_by_user) in texts() && states.last().state == "ended" }
        assertEquals("visitor", server.conversations.getValue(sender).endedBy)
    }

    @Test
    fun agentEndsAChatHandedOverByTheBotAndTheBotComesBack() {
        val bot = BotServer().start()
        try {
            show(BotAccount("key", "acme", "help").apply { host = bot.host })
            waitFor("bot welcome") { texts().any { "I am the help bot" in it } }
            type("message later")
            waitFor("async channel") { "Message an agent" in texts() }
            views().filterIsInstance<TextView>().last { it.text.toString() == "Message an agent" }
                .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

            waitFor("async chat started") { started() && server.conversations.isNotEmpty() }
            assertEquals(StatementScope.AsyncScope, controller.scope)
            server.finish(server.conversations.keys.single())
            waitFor("ended by the agent") { activity.getString(R.string.chat_ended_by_operator) in texts() }
            waitFor("back to the bot") { controller.scope == StatementScope.NanoBotScope }
        } finally {
            bot.stop()
        }
    }

    @Test
    fun aKeyWithoutANumericAccountIsRefusedAsMalformed() {
        show(AsyncAccount("async:app1:acme:456:789"))
        waitFor("unavailable") { states.any { it.state == "Unavailable" } }
        assertEquals("malformed_access_key_error", states.single { it.state == "Unavailable" }.data)
        assertEquals(emptyList<Any>(), server.conversations.keys.toList())
    }
}
