/*
 * Launches BasicActivity under Robolectric with bot account extras and the BotServer stub's host,
 * waits until the welcome answer appears in basic_chat_view, and then checks that basic_loading is
 * hidden.
 */
package com.sdk.common

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer

@RunWith(RobolectricTestRunner::class)
class BasicActivityTest {

    /**
     * Started when the test instance is built; JUnit makes a new instance per test, so each test
     * has its own server, stopped in stop().
     */
    private val server = BotServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Collects texts depth first; an EditText is a TextView and is included, while other leaf
     * views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun botAccountFromTheIntentShowsTheWelcomeAnswerInPlaceOfTheLoading() {
        val intent = Intent(RuntimeEnvironment.getApplication(), BasicActivity::class.java)
            .putExtra("apiKey", "key").putExtra("account", "acme").putExtra("kb", "help").putExtra("host", server.host)
        // setup() drives the activity through create, start and resume, so it is on screen and its
        // loading has begun.
        val activity = Robolectric.buildActivity(BasicActivity::class.java, intent).setup().get()
        val chatView = activity.findViewById<ViewGroup>(R.id.basic_chat_view)!!
        val loading = activity.findViewById<View>(R.id.basic_loading)!!

        val deadline = System.currentTimeMillis() + 10_000
        // The loop ends either when the text appears or at the deadline; the assertion after it is
        // what fails a timeout.
        while (texts(chatView).none { it.contains("I am the help bot") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(texts(chatView).any { it.contains("I am the help bot") })
        assertEquals(View.GONE, loading.visibility)
    }
}
