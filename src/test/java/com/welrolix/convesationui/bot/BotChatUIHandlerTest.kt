package com.welrolix.convesationui.bot

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welrolix.convesationui.R
import com.welrolix.convesationui.fragments.ArticleFragment
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.views.SendView
import com.welrolix.convesationui.views.autocomplete.CustomedAutocompleteTextView
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.UrlActionSpan
import android.text.Spanned
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer

@RunWith(RobolectricTestRunner::class)
class BotChatUIHandlerTest {

    private val server = BotServer().start()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val errors = mutableListOf<NRError>()
    private val phones = mutableListOf<String>()

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun all(view: View? = activity.window.decorView): List<View> = listOfNotNull(view) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: listOf())

    private fun shown(view: View? = activity.window.decorView) = all(view).filter { it.isShown }

    private fun texts(view: View? = activity.window.decorView) = shown(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun startChat(): Fragment {
        val account = BotAccount("key", "acme", "help").apply { host = server.host }
        var loaded: Fragment? = null
        ChatController.Builder(activity).chatEventListener(object : ChatEventListener {
            override fun onError(error: NRError) { errors.add(error) }
            override fun onPhoneNumberSelected(phoneNumber: String) { phones.add(phoneNumber) }
        }).build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        waitFor { loaded != null }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded!!).commitNow()
        waitFor { texts().any { it.contains("I am the help bot") } }
        return loaded!!
    }

    private fun send(text: String) {
        val input = shown().filterIsInstance<CustomedAutocompleteTextView>().first()
        input.setText(text)
        shown().filterIsInstance<SendView>().first().getChildAt(0).performClick()
    }

    private fun openArticle() = activity.supportFragmentManager.fragments.filterIsInstance<ArticleFragment>().firstOrNull()

    private fun page() = openArticle()!!.view!!.findViewById<WebView>(R.id.article_webview)

    private fun click(id: Int) {
        waitFor { shown().any { it.id == id } }
        shown().first { it.id == id }.performClick()
    }

    @Test
    fun readMoreOpensTheArticlePageAndLinkedArticlesAnswerInTheChat() {
        startChat()
        send("what is your return policy")
        click(R.id.ce_bubble_readmore_text)
        waitFor { openArticle()?.view?.let { texts(it) } == listOf("Close", "What is your return policy?", "Call us", "Open a ticket", "Chat with an agent") }
        assertTrue(shadowOf(page()).lastLoadDataWithBaseURL.data.contains("Refunds go back to the card"))
        click(R.id.close_view)
        waitFor { openArticle() == null }

        // a link to an article in the page closes it; an unknown article reaches the host as an error
        click(R.id.ce_bubble_readmore_text)
        waitFor { openArticle()?.view != null }
        shadowOf(page()).webViewClient.shouldOverrideUrlLoading(page(), "nanoreplinkid://1099")
        waitFor { openArticle() == null && errors.isNotEmpty() }
        assertEquals("Article_not_found", errors[0].description)

        // a link in the answer: its article answers in the chat
        val bubble = shown().filterIsInstance<TextView>().first { it.text.contains("reset your password") }
        val links = (bubble.text as Spanned).let { it.getSpans(0, it.length, UrlActionSpan::class.java) }
        links.first { it.url.endsWith("1002") }.onClick(bubble)
        waitFor { texts().any { it.startsWith("Open Settings") } }
    }
}
