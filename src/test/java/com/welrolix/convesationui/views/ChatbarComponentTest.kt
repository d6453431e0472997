/*
 * Checks the chat bar component from ChatBarCmpUIProvider. It must show the agent name, swap its
 * placeholder icon for an avatar fetched from a local HTTP server, and call onEndChat when its end
 * button is tapped. The server lives only for the test and serves the bundled avatar PNG.
 */
package com.welrolix.convesationui.views

import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.welrolix.convesationui.structure.providers.ChatBarCmpUIProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class ChatbarComponentTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)

    private fun waitFor(condition: () -> Boolean) = waitUntil(null, condition = condition)

    @Test
    fun chatbarShowsTheAgentLoadsItsAvatarAndEndsTheChat() {
        val avatar = File("src/main/res/drawable/bot_avatar.png").readBytes()
        // Port 0 lets the system pick a free port on the loopback address, and the URL below reads
        // it back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/avatar.png") { exchange ->
                exchange.sendResponseHeaders(200, avatar.size.toLong())
                exchange.responseBody.use { it.write(avatar) }
            }
            start()
        }
        try {
            val chatbar = ChatBarCmpUIProvider(context).internal_getChatBarComponent(context)
            var ended = 0
            chatbar.update(ChatbarData().apply {
                agentText = "Anna"
                agentImageUrl = "http://127.0.0.1:${server.address.port}/avatar.png"
                endChatText = "End chat"
                onEndChat = { ended++ }
            })

            val bar = chatbar.view as ViewGroup
            val agent = bar.getChildAt(0) as TextView
            // Kept from before the download ends, to tell the avatar apart from the placeholder.
            val placeholder = agent.compoundDrawables[0]
            assertEquals("Anna", agent.text.toString())
            // The agent's left compound drawable is replaced once the image has loaded.
            waitFor { agent.compoundDrawables[0] !== placeholder }
            assertNotSame(placeholder, agent.compoundDrawables[0])

            // The end button is the bar's last child.
            val end = bar.getChildAt(bar.childCount - 1)
            end.performClick()
            assertEquals(1, ended)
            // A tap disables the end button, so the chat cannot be ended twice.
            assertFalse(end.isEnabled)
        } finally {
            // Stopped with no delay, even when an assertion fails.
            server.stop(0)
        }
    }
}
