/*
 * Checks that SystemMessageViewHolder puts a SystemChatElement's text into the ContentTextView of
 * the regular system message layout.
 */
package com.welrolix.convesationui.views

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.SystemChatElement
import com.welrolix.convesationui.viewholder.SystemMessageViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.sdkcore.model.StatementScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentTextViewTest {

    @Test
    fun systemMessageShowsItsTextInTheContentView() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)
        // Inflated with a parent for its layout params, but not attached to it.
        val item = LayoutInflater.from(context).inflate(R.layout.system_message_regular, FrameLayout(context), false)

        // An empty UIElementController is enough, since the test sends no events.
        SystemMessageViewHolder(item, UIElementController.Empty(context))
            .bind(SystemChatElement("An agent joined the chat", StatementScope.NanoBotScope), 0, 0)

        val content = item.findViewById<ContentTextView>(R.id.message_textview)!!
        // ContentTextView holds the text in its first child TextView.
        assertEquals("An agent joined the chat", (content.getChildAt(0) as TextView).text.toString())
    }
}
