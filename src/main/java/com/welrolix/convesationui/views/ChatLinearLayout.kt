/*
 * Inserts chat component views at their requested place: first, last, or just before the input
 * view.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.LinearLayout
import com.welrolix.convesationui.structure.components.ChatComponent
import com.welrolix.convesationui.views.autocomplete.ChatInputViewProvider

class ChatLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    fun addCmpView(adapter: ChatComponent<*>) {

        // Only PortableCmpAdapter components carry a position; others are appended, and those
        // without a view are skipped.
        val position = (adapter as? PortableCmpAdapter)?.positionInChat
        val cmpView = adapter.view ?: return

        when {
            position == PositionInChat.Bottom -> super.addView(cmpView, childCount)
            position == PositionInChat.Top -> super.addView(cmpView,0)
            position == PositionInChat.AboveInput -> {
                // Scans back from the last child for the input view and inserts just before it; if
                // it is found only at index 0 or not at all, nothing is added and an error is
                // logged.
                var index = childCount-1
                while (index >= 0 && getChildAt(index) !is ChatInputViewProvider)
                    index--

                if (index > 0)
                    super.addView(cmpView, index)
                else Log.e("ChatContainer", "Failed to locate input field")
            }
            else -> super.addView(cmpView)
        }
    }
}
