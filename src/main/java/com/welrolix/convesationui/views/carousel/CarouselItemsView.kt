/*
 * A horizontal RecyclerView that shows carousel cards one page at a time. It forwards styling,
 * data and listener calls to its CarouselItemsViewAdapter. The init block installs the layout
 * manager, the adapter and a PagerSnapHelper, so `itemsAdapter` works from construction onward.
 * setData scrolls back to the first card once the adapter reports a change. setItems leaves the
 * scroll position alone and passes 0 as the article id. onMeasure grows a wrap-content or
 * unspecified height to fit the first attached card whose options container carries a tag.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.welrolix.convesationui.databinding.CarouselItemViewBinding
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.conversation.MultiAnswerItem
import com.welrolix.sdkcore.utils.children
import com.welrolix.sdkcore.utils.weakRef
import kotlin.math.max

@Suppress("MemberVisibilityCanBePrivate")
class CarouselItemsView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr), CarouselItemsAdapter {

    /**
     * This is an unchecked cast: every forwarding method throws ClassCastException if `adapter` is
     * later replaced with another adapter type.
     */
    private val itemsAdapter: CarouselItemsViewAdapter
        get() = adapter as CarouselItemsViewAdapter

    init {

        // Default constraint params are set only when none exist yet at construction time.
        if (layoutParams == null)
            layoutParams = CarouselView.ViewsLayoutParams.itemsDefaultLayoutParams

        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        clipChildren = false
        // Touches are not split across children, so a second finger cannot press another card
        // while one is being touched.
        isMotionEventSplittingEnabled = false
        isLongClickable = false

        // The adapter gets the context only through a weak reference.
        adapter = CarouselItemsViewAdapter(context.weakRef())

        // After a fling, scrolling settles on a single card instead of stopping between cards.
        PagerSnapHelper().attachToRecyclerView(this)
    }

    /**
     * Clearing the data alone is not enough. The pool is emptied and the children are detached as
     * well, so no card view from earlier data is reused.
     */
    override fun clear() {
        itemsAdapter.clear()
        itemsAdapter.notifyDataSetChanged()
        this.recycledViewPool.clear()
        this.removeAllViews()
    }

    /**
     * A null list becomes empty, and no scroll reset is scheduled, unlike in setData.
     */
    override fun setItems(dataItems: List<MultiAnswerItem>?) {
        itemsAdapter.setData(dataItems ?: mutableListOf(), 0)
    }

    override fun setData(dataItems: List<MultiAnswerItem>?, articleId: Long) {
        // This is a one-shot observer. It unregisters itself on the next full onChanged, whatever
        // triggers it, and then scrolls back to position 0.
        itemsAdapter.registerAdapterDataObserver(object : AdapterDataObserver() {
            override fun onChanged() {
                itemsAdapter.unregisterAdapterDataObserver(this)
                scrollToPosition(0)
            }
        })

        itemsAdapter.setData(dataItems ?: mutableListOf(), articleId)
    }

    override fun setOptionsHorizontalAlignment(gravity: Int) {
        itemsAdapter.setOptionsHorizontalAlignment(gravity)
    }

    override fun setOptionsVerticalAlignment(gravity: Int) {
        itemsAdapter.setOptionsVerticalAlignment(gravity)
    }

    override fun setOptionsTextStyle(styleConfig: StyleConfig) {
        itemsAdapter.setOptionsTextStyle(styleConfig)
    }

    override fun setOptionsBackground(background: Drawable?) {
        itemsAdapter.setOptionsBackground(background)
    }

    override fun setOptionsLineCount(count: Int) {
        itemsAdapter.setOptionsLineCount(count)
    }

    override fun overrideOptionsLayoutResource(optionLayoutRes: Int?) {
        itemsAdapter.overrideOptionsLayoutResource(optionLayoutRes)
    }

    override fun setOptionsPadding(left: Int, top: Int, right: Int, bottom: Int) {
        itemsAdapter.setOptionsPadding(left, top, right, bottom)
    }

    override fun setInfoTextAlignment(alignment: Int) {
        itemsAdapter.setInfoTextAlignment(alignment)
    }

    override fun setInfoTextBackground(background: Drawable?) {
        itemsAdapter.setInfoTextBackground(background)
    }

    override fun setInfoTextStyle(styleConfig: StyleConfig) {
        itemsAdapter.setInfoTextStyle(styleConfig)
    }

    override fun setInfoTitleTextStyle(styleConfig: StyleConfig) {
        itemsAdapter.setInfoTitleTextStyle(styleConfig)
    }

    override fun setInfoSubTitleMinLines(lines: Int) {
        itemsAdapter.setInfoSubTitleMinLines(lines)
    }

    override fun setInfoTitleMinLines(lines: Int) {
        itemsAdapter.setInfoTitleMinLines(lines)
    }

    override fun setItemBackground(background: Drawable?) {
        itemsAdapter.setItemBackground(background)
    }

    override fun setCardStyle(radius: Float, elevation: Float) {
        itemsAdapter.setCardStyle(radius, elevation)
    }

    override fun notifyChanges() {
        // This is a null-safe call on the raw adapter; the forwarding methods use the casting
        // getter.
        adapter?.notifyDataSetChanged()
    }

    override fun setOptionActionListener(listener: OptionActionListener?) {
        itemsAdapter.setOptionActionListener( listener)
    }

    override fun setItemActionListener(listener: ItemListener?) {
        itemsAdapter.setItemActionListener(listener)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only heights that are not fixed get fitted; an EXACTLY height passes through unchanged.
        val measureSpec =
            if (MeasureSpec.getMode(heightMeasureSpec).let { it == MeasureSpec.UNSPECIFIED || it == MeasureSpec.AT_MOST }) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)

                // This holds the RecyclerView's own height from the first measure pass.
                var maxMeasuredHeight = measuredHeight

                // the first item that displays options may be taller than the others; fit the height to it
                takeIf { childCount > 0 }?.children()?.firstOrNull {
                    // Every child is assumed to come from the carousel item layout;
                    // ViewBinding.bind throws when the required view is missing.
                    CarouselItemViewBinding.bind(it).cItemOptionsContainer.tag != null
                }?.apply {
                    // The tagged child is measured with unbounded height so that it reports its
                    // full natural height.
                    measureChildWithMargins(
                        this, widthMeasureSpec, measuredWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        maxMeasuredHeight
                    )

                    maxMeasuredHeight =
                        max(maxMeasuredHeight, measuredHeight)
                }

                // Example: the first pass gives 200 px and the tagged card measures 260 px, so the
                // final spec is EXACTLY 260.
                MeasureSpec.makeMeasureSpec(maxMeasuredHeight, MeasureSpec.EXACTLY)

            } else heightMeasureSpec

        // The second pass measures again with the fitted spec, so the children are laid out
        // against the final height.
        super.onMeasure(widthMeasureSpec, measureSpec)
    }

}
