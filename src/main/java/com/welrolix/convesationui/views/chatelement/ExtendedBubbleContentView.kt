/*
 * Adds an extra inflated layout to a bubble that holds a read-more control, its container and an
 * options container. The read-more methods set that control's visibility, click action, style,
 * alignment, compound drawables, padding, margins and background. inflateExtras must run before
 * any other member that reads the lateinit extrasBinding, or that access throws. updateReadmore
 * passes this view and the model to a provider's customize callback, which can then call the other
 * read-more setters.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import com.welrolix.convesationui.databinding.UnifiedBubbleExtraBinding
import com.welrolix.convesationui.structure.elements.IncomingElementModel
import com.welrolix.convesationui.structure.providers.ReadmoreUIProvider
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.convesationui.views.adapters.ReadmoreAdapter
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.px
import com.welrolix.sdkcore.utils.visibility

open class ExtendedBubbleContentView @JvmOverloads constructor(context: Context, bottomStatusBar: Boolean = true, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BubbleContentView(context, bottomStatusBar, attrs, defStyleAttr), ExtendedBubbleContentAdapter, ReadmoreAdapter{

    /**
     * Gives a constructor that takes only attrs, with the bottom status bar kept on.
     */
    private constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): this(context, true, attrs, defStyleAttr)

    lateinit var extrasBinding :UnifiedBubbleExtraBinding

    override fun inflateExtras() {
        // Attaches the inflated extras directly to bubbleView.
        extrasBinding = UnifiedBubbleExtraBinding.inflate(LayoutInflater.from(context), bubbleView, true)
    }

    override fun enableReadmore(visible: Boolean, onPressed: (() -> Unit)?) {

        val container = extrasBinding.ceBubbleReadmoreContainer
        container.visibility(visible)


        extrasBinding.ceBubbleReadmoreText.apply {

            // Each call replaces the listener, so clicks use the visible flag and callback from
            // the latest call and do nothing while hidden or without a callback. After the
            // callback runs, accessibility focus is cleared.
            setOnClickListener { itemView ->
                if (visible && onPressed != null) {
                    onPressed()
                    itemView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null)
                }
            }
        }
    }

    override fun updateReadmore(uiConfigurations: ReadmoreUIProvider?, model: IncomingElementModel?) {
        uiConfigurations?.customize?.invoke(this@ExtendedBubbleContentView, model)
    }

    override fun setReadmoreStyle(styleConfig: StyleConfig) {
        extrasBinding.ceBubbleReadmoreText.setStyleConfig(styleConfig)
    }

    /**
     * Takes effect only when the parent gives FrameLayout params; any other params are left
     * unchanged.
     */
    override fun alignReadmore(alignment: Int) {
        (extrasBinding.ceBubbleReadmoreText.layoutParams as? FrameLayout.LayoutParams)?.gravity = alignment
    }

    override fun setReadmoreDrawable(leftDrawable: Drawable?, topDrawable: Drawable?, rightDrawable: Drawable?, bottomDrawable: Drawable?) {
        extrasBinding.ceBubbleReadmoreText.setCompoundDrawablesWithIntrinsicBounds(
            leftDrawable,
            topDrawable,
            rightDrawable,
            bottomDrawable)
    }

    override fun setReadmoreDrawablePadding(padding: Int) {
        // The padding is given in dp and converted with px.
        extrasBinding.ceBubbleReadmoreText.compoundDrawablePadding = padding.px
    }

    override fun setReadmoreImageOnly() {
        with(extrasBinding.ceBubbleReadmoreText) {
            // Clears the text only if at least one compound drawable is set, so the control is
            // never left empty. It should be called after setReadmoreDrawable.
            if (compoundDrawables.any { it != null }) {
                text = ""
            }
        }
    }

    /**
     * Margins are given in dp, for example 8 becomes 8.px pixels.
     */
    override fun setReadmoreMargin(left: Int, top: Int, right: Int, bottom: Int) {
        (extrasBinding.ceBubbleReadmoreText.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(left.px, top.px, right.px, bottom.px)
    }

    override fun setReadmoreBackground(background: Drawable?) {
        extrasBinding.ceBubbleReadmoreContainer.background = background
    }

    override fun getOptionsContainer(): ViewGroup? {
        // Returns the root of the included options layout, or null when that root is not a
        // ViewGroup.
        return extrasBinding.ceBubbleInternalOptions.root as? ViewGroup
    }

    override fun setTextBackground(background: Drawable?) {
        // Does nothing when chatTextAdapter is null.
        chatTextAdapter?.textBackground = background
    }

}
