package com.welrolix.convesationui.bold

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garrilio.bold.ApiFactory
import com.garrilio.core.StateEvent
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.sdkcore.utils.NRError
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.live.LiveServer

@RunWith(RobolectricTestRunner::class)
class LiveChatJobTest {

    private val live = LiveServer().start().also {
        ApiFactory.hostOverride = it.url
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }
    private val states = mutableListOf<String?>()
    private val errors = mutableListOf<NRError>()
    private val host = object : ChatEventListener {
        override fun onChatStateChanged(stateEvent: StateEvent) { states += stateEvent.state }
        override fun onError(error: NRError) { errors += error }
    }
    private lateinit var controller: ChatController

    @After
    fun stop() {
        controller.destruct()
        ApiFactory.hostOverride = null
        live.stop()
    }

    private fun waitFor(what: String = "", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("$what; states $states, errors $errors, screen ${screen()}", condition())
    }

    private lateinit var fragment: Fragment
    private fun screen(): List<String> = texts(if (::fragment.isInitialized) fragment.activity?.window?.decorView else null)
    private fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text.toString(), view.contentDescription?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T> find(view: View) = views(view).filterIsInstance<T>()

    /** Taps the view showing that text, or the control holding it. */
    private fun click(text: String) = find<TextView>(fragment.activity!!.window.decorView).single { it.text == text }
        .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    private fun show(account: com.welrolix.nanoengine.AccountInfo) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var loaded: Fragment? = null
        controller = ChatController.Builder(activity).chatEventListener(host).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        waitFor("loaded") { loaded != null }
        fragment = loaded!!
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    @Test
    fun liveChatWithAnAgentOnScreen() {
        show(BoldAccount("1001:2001:visitor-key-1001:s1").apply { skipPrechat() })
        waitFor("queue") { live.chats.isNotEmpty() && screen().any { it.contains("1") } }
        val chatId = live.chats.keys.single()
        live.accept(chatId, "Dana")
        waitFor("accepted") { screen().contains("Dana") }
        val input = find<android.widget.EditText>(fragment.view!!).single()
        input.setText("my order is late")
        shadowOf(Looper.getMainLooper()).idle()
        find<com.welrolix.convesationui.views.SendView>(fragment.view!!).single().altSend.performClick()
        waitFor("sent") { live.chats.getValue(chatId).messages.any { it.text == "my order is late" } }
        live.typing(chatId, true)
        waitFor("typing") { screen().any { it.contains("typing") } }
        live.send(chatId, "let me check")
        waitFor("agent message") { screen().contains("let me check") }
        click("End chat")
        waitFor("ended") { live.chats.getValue(chatId).endedReason == "Visitor" && screen().contains("Rate the chat") }
        click("Done")
        waitFor("post-chat sent") { "postChat" in live.chats.getValue(chatId).forms && states.last() == "ended" }
    }
}
