/*
 * Assembles a chat element as a ConstraintLayout from component view holders, each registered
 * under a view id. A Builder collects holder entries, its subclasses fill in missing holders in
 * prepareHolders, and build then attaches each entry to a reused or newly constructed view. After
 * building, the view passes update, clear, controller and options-adapter calls on to its holders
 * and adjusts their layout by id. The id map is the shared state: applyHolder writes it, and the
 * per-component methods look holders up through it.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GravityCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.adapter.QuickOptionsAdapter
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.carousel.CarouselView
import com.welrolix.convesationui.views.carousel.ElementControlledViewHolder
import com.welrolix.sdkcore.utils.ViewHolder
import com.welrolix.sdkcore.utils.px

/**  View of a chat element, composed of the views of its component view holders.
 */

open class ChatElementView : ConstraintLayout, ChatElementComponentHolder {

    companion object {
        const val TAG_ChatElementView = "ChatElementView"
    }

    protected var elementData: ContentChatElement? = null

    /**
     * Keyed by the id that applyHolder gives each component's view; a later holder with the same
     * id replaces the earlier one.
     */
    protected var viewHolders = mutableMapOf<Int, ViewHolder>()

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        // Default layout params and padding for views created without layout params
        if (layoutParams == null) {
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(0, 10.px, 0, 0)
            setPadding(0, 0, 0, 2.px)
            this.layoutParams = layoutParams
        }
    }

    /**
     * Builder.build calls this one-argument constructor through reflection, so subclasses built
     * that way must declare it publicly too.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    open fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Returns null when data is not a ContentChatElement, and Unit otherwise; every holder
     * receives the same data.
     */
    override fun update(data: Any?): Any? = (data as? ContentChatElement)?.let { contentData ->
        viewHolders.forEach {
            it.value.update(contentData)
        }
    }

    /**
     * Holders that are not ElementControlledViewHolder are skipped; passing null clears the
     * controller on the rest.
     */
    override fun setElementController(elementController: UIElementController?) {
        viewHolders.forEach { holder ->
            (holder.value as? ElementControlledViewHolder)?.also {
                it.elementController = elementController
            }
        }
    }

    /**
     * Only the first holder implementing ElementOptionsHandler is considered, and the adapter is
     * set only if that holder is also an ElementOptionsViewHolder; if none is found, nothing
     * changes and this is still returned for chaining.
     */
    override fun setQuickOptionsAdapter(adapter: QuickOptionsAdapter): ChatElementView {

        viewHolders.values.find {
            it is ElementOptionsHandler
        }.also {

            (it as? ElementOptionsViewHolder)?.setOptionsAdapter(adapter)
        }

        return this
    }

    override val view: View? get() = this

    override fun clear() {

        viewHolders.forEach { holder ->

            holder.value.clear()
        }
    }


    /**
     * Works on a copy of the current constraints and writes it back. Only GravityCompat.END
     * changes anything: each component view gets horizontal bias 1, moving it toward the end when
     * it is constrained on both sides, while other values leave the biases as they were.
     */
    override fun setComponentAlignment(alignment: Int) {

        val set = ConstraintSet()
        set.clone(this)

        viewHolders.values.forEach {

            it.view?.also {
                if (alignment == GravityCompat.END) {
                    set.setHorizontalBias(it.id, 1f)
                }
            }
        }

        set.applyTo(this)
    }

    /**
     * Edits the existing params in place and has no effect if they are not ConstraintLayout
     * params; a relayout is requested only while the view is shown.
     */
    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (layoutParams as? LayoutParams)?.setMargins(left, top, right, bottom)

        if (isShown) {
            requestLayout()
        }
    }

    /**
     * An unknown id or a holder without a view leaves the layout unchanged, though a relayout is
     * still requested.
     */
    fun setComponentLayoutParams(id: Int, layoutParams: LayoutParams) {

        viewHolders[id]?.also {

            it.view?.also { view ->

                view.layoutParams = layoutParams
            }
        }

        requestLayout()
    }

    /**
     * Adds a single bubble component, creating it during build when no holder was passed.
     */
    open class OutgoingBuilder : Builder() {

        protected var bubbleHolder: ViewHolderData? = null

        override fun prepareHolders(context: Context) {

            bubbleHolder?.also {
                if (it.holder == null) {
                    it.holder = Factory.createComponent(it.id, context, it.layoutParams)
                }

                holders.add(it)
            }

        }

        fun bubbleView(holder: ViewHolder? = null,
                       layoutParams: LayoutParams? = ViewsLayoutParams.bubbleDefaultLayoutParams): OutgoingBuilder {
            // Calling this again replaces the bubble entry; by default the params come from
            // ViewsLayoutParams.
            bubbleHolder = ViewHolderData(holder, R.id.chat_element_bubble_view, layoutParams)

            return this
        }
    }

    /**
     * Adds an options component plus either the bubble or the extended bubble.
     */
    open class IncomingBuilder : OutgoingBuilder() {

        protected var extendedBubbleHolder: ViewHolderData? = null
        protected var optionsHolder: ViewHolderData? = null

        fun extendedBubbleView(holder: ViewHolder?, layoutParams: LayoutParams?): IncomingBuilder {
            extendedBubbleHolder = ViewHolderData(holder, R.id.chat_element_extended_bubble_view, layoutParams)

            return this
        }

        fun optionsView(options: ViewHolder? = null, layoutParams: LayoutParams? = null): IncomingBuilder {
            this.optionsHolder = ViewHolderData(options, R.id.chat_element_options_view, layoutParams)

            return this
        }

        /**
         * Does not call the parent version; the bubble arrives through listHolders instead, so it
         * is not added twice.
         */
        override fun prepareHolders(context: Context) {

            listHolders().forEach {
                if (it.holder == null) {
                    it.holder = Factory.createComponent(it.id, context, it.layoutParams)
                }

                holders.add(it)
            }
        }

        protected open fun listHolders(): List<ViewHolderData> {

            // A bubble set through bubbleView wins, so with both set the extended bubble is
            // dropped; unset entries are left out, so with only optionsView the list holds just
            // the options.
            return listOfNotNull(bubbleHolder ?: extendedBubbleHolder, optionsHolder)
        }
    }

    open class CarouselBuilder(carouselView: CarouselView? = null) : IncomingBuilder() {

        private var carouselItemsHolder: ViewHolderData? = null

        fun carouselItemsView(items: ViewHolder? = null, layoutParams: LayoutParams? = null): CarouselBuilder {

            carouselItemsHolder = ViewHolderData(items, R.id.carousel_items_view, layoutParams)

            return this
        }

        /**
         * Order here is the order the views are added to the layout; the extended bubble entry is
         * ignored.
         */
        override fun listHolders(): List<ViewHolderData> {
            return listOfNotNull(bubbleHolder, carouselItemsHolder, optionsHolder)
        }
    }

    /**
     * Entries added through addHolder come before those that prepareHolders appends during build,
     * so they are attached to the layout first.
     */
    open class Builder(@PublishedApi internal var chatElementView: ChatElementView? = null) {

        @PublishedApi
        internal val holders = arrayListOf<ViewHolderData>()

        /**
         * holder is mutable so that prepareHolders can fill in a created component for entries
         * declared without one.
         */
        data class ViewHolderData(var holder: ViewHolder?, val id: Int, val layoutParams: LayoutParams? = null) {
            fun getView(): View? {
                return holder?.view
            }
        }

        /**
         * Reuses the constructor's view only when it is an instance of T; otherwise T needs a
         * public constructor taking just a Context, or getConstructor throws
         * NoSuchMethodException. Entries whose holder is still null are skipped.
         */
        inline fun <reified T : ChatElementView> build(context: Context, elementData: ContentChatElement? = null): T {

            prepareHolders(context)

            // uses the provided view if it is of the requested type, otherwise creates a new one
            val viewInternal = (chatElementView as? T) ?:
            T::class.java.getConstructor(Context::class.java).newInstance(context)

            holders.forEach { data ->

                data.holder?.also {
                    viewInternal.applyHolder(it, data.id, elementData)
                }
            }


            viewInternal.requestLayout()

            return customizeDisplay(viewInternal)
        }

        open fun prepareHolders(context: Context) {
        }

        /**
         * Subclasses can adjust the finished view here; the base version returns it unchanged.
         */
        open fun <T : ChatElementView> customizeDisplay(chatElementView: T): T {

            return chatElementView
        }

        fun addHolder(viewHolder: ViewHolder, layoutParams: LayoutParams? = null, @IdRes id: Int): Builder {

            holders.add(ViewHolderData(viewHolder, id, layoutParams))
            return this
        }

        /**
         * Updates the holder with the element data before its view is attached, then registers it
         * under id. A child already carrying the view's current id is removed before the id is
         * reassigned, so re-applying the same view does not add it twice.
         */
        fun ChatElementView.applyHolder(viewHolder: ViewHolder, @IdRes id: Int, elementData: ContentChatElement? = null) {

            viewHolder.update(elementData)
            viewHolders[id] = viewHolder

            viewHolder.view?.also {
                findViewById<View>(it.id)?.also { exists ->
                    removeView(exists)
                }
                it.id = id

                addView(it)
            }
        }

    }
}
