package com.welrolix.convesationui.structure.controller

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welrolix.convesationui.fragments.NRConversationFragment
import com.welrolix.convesationui.views.SendView
import com.welrolix.nanoengine.bot.BotAccount
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatControllerTest {

    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun <T> views(view: View?, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

    private fun texts(view: View?) = views(view, TextView::class.java).map { it.text.toString() }

    @Test
    fun botChatShowsTheWelcomeAndAnswersATypedQuestion() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val account = BotAccount("key", "acme", "help").apply { host = server.host }
        var loaded: Fragment? = null

        ChatController.Builder(activity).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        waitFor { loaded != null }
        assertTrue(loaded is NRConversationFragment)

        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { texts(loaded!!.view).any { it.contains("I am the help bot") } }

        // the input bar is enabled once the FAQs follow the welcome answer
        waitFor { views(loaded!!.view, SendView::class.java).isNotEmpty() && texts(loaded!!.view).contains("Popular questions") }
        views(loaded!!.view, EditText::class.java).first().setText("I forgot my password")
        views(loaded!!.view, SendView::class.java).first().altSend.apply { assertTrue(isShown) }.performClick()
        waitFor { texts(loaded!!.view).any { it.startsWith("Open Settings, choose Account") } }
    }
}
