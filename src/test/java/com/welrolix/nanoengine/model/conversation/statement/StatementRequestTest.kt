/*
 * Checks how a statement becomes a request URI. Typed text and a tapped quick option both go
 * through StatementFactory, then take a base address and a conversation id, and buildUri gives the
 * path and the query keys in a fixed order. A second test checks which postback strings give an
 * article id.
 */
package com.welrolix.nanoengine.model.conversation.statement

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatementRequestTest {

    /**
     * The base has its own path segment, ~acme, which is expected to stay ahead of the api path.
     * Its stale query is expected to be left out.
     */
    private val base = Uri.parse("http://127.0.0.1:9/~acme?stale=1")

    @Test
    fun typedTextGoesAsStatementAndATappedOptionAsPostback() {
        val typed = StatementFactory.create(OutgoingStatement("where is my order", source = "typed"))
                .baseUri(base).conversationId("c1").buildUri().build()
        assertEquals("/~acme/api/conversation/v1/statement", typed.path)
        // the base address's own query is dropped and the conversation id comes last
        assertEquals(listOf("statement", "src", "id"), typed.queryParameterNames.toList())
        assertEquals("where is my order", typed.getQueryParameter("statement"))

        // A postback of "SELECT:1008" is expected to give postbackArticleId 1008 on the
        // PostbackRequest that the factory returns.
        val option = QuickOption("Shipping cost", QuickOption.OptionType.TypePostback, QuickOption.OptionKind.KindInlineChoice)
                .apply { postback = "SELECT:1008" }
        val tapped = StatementFactory.create(option).baseUri(base).conversationId("c1")
        val uri = tapped.buildUri().build()
        assertEquals(listOf("postback", "buttonText", "id"), uri.queryParameterNames.toList())
        assertEquals("SELECT:1008", uri.getQueryParameter("postback"))
        assertEquals("Shipping cost", uri.getQueryParameter("buttonText"))
        assertEquals(1008L, (tapped as PostbackRequest).postbackArticleId)

        // a blank statement sends no statement key
        assertEquals(listOf("id"), StatementRequest(" ").conversationId("c1").buildUri().build().queryParameterNames.toList())
    }

    @Test
    fun onlyArticleAndSelectionPostbacksNameAnArticle() {
        // Only the ARTICLE form gives an id here. Both CONVERSATION forms, and a null receiver,
        // give 0, because getArticleId is called on a String?.
        assertEquals(1002L, "ARTICLE:1002".getArticleId())
        assertEquals(0L, "CONVERSATION:TREE:5".getArticleId())
        assertEquals(0L, "CONVERSATION_PERSIST:7".getArticleId())
        assertEquals(0L, (null as String?).getArticleId())
    }
}
