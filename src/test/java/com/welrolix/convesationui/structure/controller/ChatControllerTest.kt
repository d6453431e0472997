/*
 * Builds a ChatController for a bot account pointed at the BotServer stub and waits for its load
 * callback. It then checks that the fragment is an NRConversationFragment, attaches it to a bare
 * activity, and waits until the welcome answer appears among its texts. stop shuts the stub down
 * after the test.
 */
package com.welrolix.convesationui.structure.controller

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welrolix.convesationui.fragments.NRConversationFragment
import com.welrolix.nanoengine.bot.BotAccount
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.bot.BotServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class ChatControllerTest {

    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) = waitUntil(null, condition = condition)

    /**
     * Collects the text of every TextView in the tree, whether shown or not, depth first. A null
     * view or any other leaf gives an empty list.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun botChatFragmentShowsTheWelcomeAnswer() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val account = BotAccount("key", "acme", "help").apply { host = server.host }
        var loaded: Fragment? = null

        ChatController.Builder(activity).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        waitFor { loaded != null }
        assertTrue(loaded is NRConversationFragment)

        // The fragment has no views until it is committed; commitNow attaches it right away.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { texts(loaded!!.view).any { it.contains("I am the help bot") } }
    }
}
