/*
 * Shows quick options as a centered, horizontal list. The init block builds a RecyclerView with a
 * horizontal LinearLayoutManager and adds it as the only child. setOptionsAdapter registers a
 * selection listener and attaches the adapter. setItems then forwards items to that adapter. Until
 * an adapter is set, setItems and clear change no items.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrolix.convesationui.R
import com.welrolix.convesationui.adapter.QuickOptionsAdapter
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

/**
 * Custom view representing options in a chat element. Extends FrameLayout and implements
 * ChatElementOptionsAdapter interface.
 *
 * @param context The context for the view.
 * @param attrs The attribute set for defining custom attributes.
 * @param defStyleAttr The default style attribute to apply to this view.
 */
open class ChatElementOptionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ChatElementOptionsAdapter {

    protected lateinit var recyclerView: RecyclerView

    /**
     * Any selection, whatever its option or position, triggers requestLayout on view.
     */
    private val onOptionSelection = object : OptionActionListener {
        override fun onSelected(option: QuickOption, position: Int) {
            view.requestLayout()
        }
    }

    init {
        id = R.id.carousel_options_view
        // Default params are set only when none were supplied, so params from inflation or the
        // parent are kept.
        if (layoutParams == null)
            layoutParams = LayoutParams(
                /* width= */ LayoutParams.MATCH_PARENT,
                /* height= */ ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }

        recyclerView = RecyclerView(context).apply {
            layoutParams = LayoutParams(
                /* width= */ LayoutParams.WRAP_CONTENT,
                /* height= */ ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // With splitting off, a second finger cannot start a separate touch on another option
            // at the same time.
            isMotionEventSplittingEnabled = false
            isLongClickable = false
        }

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addViews()
    }

    private fun addViews() {
        addView(recyclerView)
    }

    /**
     * The listener is added to each adapter passed in, before that adapter is attached to the
     * list.
     */
    override fun setOptionsAdapter(adapter: QuickOptionsAdapter) {
        recyclerView.also { _recyclerView ->
            adapter.addOptionSelectedListener(onOptionSelection)

            _recyclerView.adapter = adapter
        }
    }

    @Deprecated("We are now using OptionsContainer.setItems(List)", level = DeprecationLevel.HIDDEN)
    override fun setItems(dataItems: Array<out Any?>?) {
        // Entries that are not QuickOption are dropped, and a null array stays null.
        setItems(dataItems?.filterIsInstance<QuickOption>())
    }

    override fun setItems(dataItems: List<QuickOption>?) {
        // Items go through only when the current adapter is a QuickOptionsAdapter; a null list
        // becomes an empty ArrayList, which empties the options.
        if (recyclerView.adapter is QuickOptionsAdapter) {
            (recyclerView.adapter as? QuickOptionsAdapter)?.setItems(dataItems ?: ArrayList())
        }
    }

    /**
     * Clears the chat element options.
     */
    override fun clear() {
        recyclerView.scrollToPosition(0)
        // The cast selects the List overload over the hidden array one, and null then clears the
        // adapter's items.
        setItems(null as List<QuickOption>?)
    }

}
