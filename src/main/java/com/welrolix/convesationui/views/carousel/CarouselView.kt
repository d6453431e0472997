/*
 * A chat-element view for carousel messages, built through CarouselBuilder. When the XML attribute
 * autoFill is true, init runs the builder. The builder creates the bubble and the items
 * components, prepares holders and applies each one to the view. It then customizes the display.
 * setCarouselItemOptionListener reaches the items component through `viewHolders`, keyed by its
 * view id. ViewsLayoutParams stack the bubble, the items and the options vertically.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.convesationui.views.chatelement.ChatElementView
import com.welrolix.sdkcore.utils.px

class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    ChatElementView(context, attrs, defStyleAttr), CarouselViewHolder {

    private val carouselChatData get() = elementData as? CarouselChatElement

    init {
        // This stays false when there are no attributes or reading them fails, so views created in
        // code skip the automatic build.
        var autoFill = false
        attrs?.run {
            context.obtainStyledAttributes(this, R.styleable.CarouselView, 0, 0).also { attrs ->
                try {
                    autoFill = attrs.getBoolean(R.styleable.CarouselView_autoFill, false)

                } catch (exp: Exception) {
                    // A read failure is only logged at debug level, and autoFill keeps its false
                    // default.
                    Log.d(TAG_CarouselView, "attributes fetching failure: ${exp.message}")
                } finally {
                    // The typed array is recycled in `finally` on both success and failure.
                    attrs.recycle()
                }
            }
        }

        if (autoFill) {
            with(CarouselBuilder(this)) {
                bubbleView()
                carouselItemsView()
                prepareHolders(context)
                val view = chatElementView as? CarouselView
                    ?: CarouselView::class.java.getConstructor(Context::class.java).newInstance(context)
                holders.forEach { data ->
                    data.holder?.let { holder -> view.applyHolder(holder, data.id, null) }
                }
                // Relayout is requested so that the newly applied components get measured.
                view.requestLayout()
                customizeDisplay(view)
            }
        }
    }

    /**
     * This constructor builds without attributes, so there is no autoFill, and then binds the
     * given element data.
     */
    private constructor(context: Context, carouselChatData: CarouselChatElement) : this(context, null, 0) {
        update(carouselChatData)
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    override fun newBuilder(): Builder = CarouselBuilder(this)

    override fun setCarouselItemOptionListener(listener: OptionActionListener?) = apply {
        (viewHolders[R.id.carousel_items_view] as? CarouselItemsHolder)?.setItemsOptionActionListener(listener)
    }

    object ViewsLayoutParams {

        /**
         * Each getter builds a fresh instance, so callers can change the returned params without
         * affecting other views.
         */
        val infoDefaultLayoutParams: ConstraintLayout.LayoutParams
            get() = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                leftMargin = 4.px
            }

        val itemsDefaultLayoutParams
            get() = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                topToBottom = R.id.chat_element_bubble_view
                bottomToTop = R.id.chat_element_options_view
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                topMargin = 8.px
                goneTopMargin = 8.px
                goneBottomMargin = 0
            }

        val optionsDefaultLayoutParams
            get() = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                topToBottom = R.id.carousel_items_view
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                bottomMargin = 10.px
                topMargin = 3.px
                goneTopMargin = 0
                goneBottomMargin = 0
            }
    }

    companion object {
        const val TAG_CarouselView = "CarouselView"
    }
}
