/*
 * Builds the view holders for incoming chat bubbles, both plain content elements and carousels,
 * and styles their content adapters. Each build takes an adapter from overrideFactory and passes
 * it through configure. It wraps the result in an ExtendedBubbleContentHolder and hands that to a
 * ChatElementView builder. The builder prepares its holders, applies them to a reused or newly
 * constructed view, and returns the customized display. The customize hook adjusts an adapter
 * according to its model. The nested readmore, persistent-options and carousel-items providers
 * contribute their own configuration along the way.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.CarouselChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.IncomingElementModel
import com.welrolix.convesationui.viewholder.ChatBubbleComponentViewHolder
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.convesationui.views.StatusIconConfig
import com.welrolix.convesationui.views.adapters.BubbleContentUIAdapter
import com.welrolix.convesationui.views.adapters.ExtendedBubbleContentUIAdapter
import com.welrolix.convesationui.views.carousel.CarouselView
import com.welrolix.convesationui.views.carousel.CarouselViewHolder
import com.welrolix.convesationui.views.chatelement.BubbleContentAdapter
import com.welrolix.convesationui.views.chatelement.BubbleFactory
import com.welrolix.convesationui.views.chatelement.ChatElementComponentHolder
import com.welrolix.convesationui.views.chatelement.ChatElementView
import com.welrolix.convesationui.views.adapters.ReadmoreAdapter
import com.welrolix.convesationui.views.chatelement.ExtendedBubbleContentAdapter
import com.welrolix.convesationui.views.chatelement.ExtendedBubbleContentHolder
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

class IncomingElementUIProvider(context: Context) : UIProvider<IncomingElementUIProvider.IncomingBubbleFactory, BubbleContentUIAdapter, IncomingElementModel>() {

    /**
     * Per-model tweak that always returns the same adapter it received. With a null model nothing
     * changes. A live scope gets the agent drawable as its avatar. A non-null, non-empty
     * persistent options list applies persistentOptionsUIProvider's content style; that style
     * receives null when the adapter is not an ExtendedBubbleContentUIAdapter.
     */
    override var customize: ((content: BubbleContentUIAdapter, model: IncomingElementModel?) -> BubbleContentUIAdapter)? =
            { contentAdapter, model ->

                model?.let { data ->

                    if (data.elemScope.isLive)
                        contentAdapter.setAvatar(
                                ContextCompat.getDrawable(contentAdapter.uiContext,
                                        R.drawable.agent))

                    data.elemPersistentOptions?.let { options ->

                        if (options.isNotEmpty()) {
                            (persistentOptionsUIProvider.contentStyleConfig)(contentAdapter as? ExtendedBubbleContentUIAdapter)
                        }
                    }
                }

                contentAdapter
            }

    /**
     * Sub-providers shared by every bubble this instance builds; only readmoreUIProvider takes the
     * constructor's context.
     */
    val persistentOptionsUIProvider = PersistentOptionsUIProvider()

    val readmoreUIProvider = ReadmoreUIProvider(context)

    val quickOptionsUIProvider = QuickOptionUIProvider()

    val feedbackUIProvider = FeedbackUIProvider()

    /**
     * Supplies the carousel items area that injectCustomCarousel places in the builder.
     */
    val carouselUIProvider = CarouselItemsUIProvider()

    /**
     * Source of the content adapters for both kinds of build; it defaults to BubbleFactory, and
     * replacing it affects only builds made afterwards.
     */
    override var overrideFactory: IncomingBubbleFactory = BubbleFactory

    /**
     * Builds one incoming content element. dataElement is handed to every holder as it is applied;
     * the public entry point leaves it null. The result is whatever customizeDisplay makes of the
     * view.
     */
    private fun injectCustomIncomingElement(context: Context, dataElement: ContentChatElement? = null): ChatElementComponentHolder {
        val builder = ChatElementView.IncomingBuilder()

        // The extended adapter gets the readmore setup only when it also implements
        // ReadmoreAdapter; otherwise that step is skipped without error.
        val adapter = overrideFactory.createExtendedIncoming(context)
        (adapter as? ReadmoreAdapter)?.let { readmoreUIProvider.configure(it) }

        // configure's result is cast back to ExtendedBubbleContentAdapter, so any other type
        // throws ClassCastException here.
        builder.bubbleView(internal_getIncomingBubbleHolder(configure(adapter) as ExtendedBubbleContentAdapter))
        builder.prepareHolders(context)

        // reuse the builder's view if it has one, otherwise create a new one
        val view = builder.chatElementView as? ChatElementView
                ?: ChatElementView::class.java.getConstructor(Context::class.java).newInstance(context)

        // Entries whose holder is null are skipped, and the rest are applied in list order with
        // their id. with(builder) makes the builder the receiver in scope for the applyHolder
        // call.
        builder.holders.forEach { data ->
            data.holder?.let { holder ->
                with(builder) { view.applyHolder(holder, data.id, dataElement) }
            }
        }
        // Runs after every holder is applied, so the view is measured and laid out again with its
        // new content.
        view.requestLayout()

        return builder.customizeDisplay(view)
    }

    /**
     * Public entry point that builds a content element with no data element and pairs it with the
     * controller.
     */
    fun internal_getIncomingViewHolder(context: Context, controller: UIElementController): ChatElementViewHolder =
            injectCustomIncomingElement(context).let { view ->
                ChatBubbleComponentViewHolder(view, controller)
            }

    /**
     * Used for both plain and carousel bubbles, whichever adapter type the factory produced.
     */
    fun internal_getIncomingBubbleHolder(bubbleContentAdapter: BubbleContentAdapter) =
            ExtendedBubbleContentHolder(bubbleContentAdapter)


    /**
     * Carousel counterpart of injectCustomIncomingElement. It uses the plain createIncoming
     * adapter with no readmore step and adds the carousel items area built from carouselChatData.
     * It also attaches optionListener to the finished view.
     */
    private fun injectCustomCarousel(context: Context, carouselChatData: CarouselChatElement? = null, optionListener: OptionActionListener? = null): CarouselViewHolder {
        val builder = ChatElementView.CarouselBuilder()

        // configure's result must be a BubbleContentAdapter, or this cast throws.
        builder.bubbleView(internal_getIncomingBubbleHolder(configure(overrideFactory.createIncoming(context)) as BubbleContentAdapter))
        builder.carouselItemsView(carouselUIProvider.internal_getCarouselItemsArea(context, carouselChatData))
        builder.prepareHolders(context)

        // reuse the builder's view if it has one, otherwise create a new one
        val view = builder.chatElementView as? CarouselView
                ?: CarouselView::class.java.getConstructor(Context::class.java).newInstance(context)

        builder.holders.forEach { data ->
            data.holder?.let { holder ->
                with(builder) { view.applyHolder(holder, data.id, carouselChatData) }
            }
        }
        view.requestLayout()

        // customizeDisplay must return a CarouselView, or the cast throws; the CarouselViewHolder
        // returned is the value of setCarouselItemOptionListener.
        return (builder.customizeDisplay(view) as CarouselView).setCarouselItemOptionListener(optionListener)
    }

    /**
     * Passes neither carousel data nor an option listener, so both are null during the build.
     */
    fun internal_getIncomingCarouselViewHolder(context: Context, controller: UIElementController): ChatElementViewHolder =
            ChatBubbleComponentViewHolder(injectCustomCarousel(context), controller)

    init {
        // Set once during construction, after the property initializers above have run.
        baseConfig = { BubbleFactory.applySDKIncomingCustomization(it) }
    }

    /**
     * Adapter implementation that keeps each setting in a private field, each call replacing the
     * previous value.
     */
    private class Config(override val uiContext: Context) : ExtendedBubbleContentUIAdapter {

        private var avatar: Drawable? = null
        private var background: Drawable? = null
        /**
         * Four-element arrays in left, top, right, bottom order; they are all zero until a setter
         * replaces the whole array.
         */
        private var avatarMargins = IntArray(4)
        private var margins = IntArray(4)

        private var textStyleConfig = StyleConfig.empty()
        private var timestampStyleConfig = TimestampStyle.empty()
        private var statusTextStyle = StyleConfig.empty()
        private var statusTextMargins = IntArray(4)
        private var enableTimestamp = true
        private var enableStatusDisplay = true
        private var readmoreStyleConfig = StyleConfig.empty()
        /**
         * Both statusbar alignments start at GravityCompat.START, and content starts aligned to
         * the start and bottom.
         */
        private var statusbarComponentsAlignment = GravityCompat.START
        private var statusbarAlignment = GravityCompat.START
        private var contentAlignment: Int = Gravity.START or Gravity.BOTTOM
        private var enableStatusbarDisplay = true
        /**
         * Holds -1 until setStatusIconConfig(Int) stores a style resource.
         */
        private var statusStyleRes: Int = -1

        /**
         * Horizontal gravity first and vertical second; setTextAlignment always sets the two
         * together.
         */
        private var textAlignment: Pair<Int, Int> = Gravity.START to Gravity.TOP

        /**
         * avatar() and avatar(Drawable?) read and write the same field as setAvatar.
         */
        fun avatar(): Drawable? = avatar

        fun avatar(avatar: Drawable?) {
            this.avatar = avatar
        }

        override var adaptSelectableText = true

        override fun setAvatar(avatar: Drawable?) {
            this.avatar = avatar
        }

        override fun setAvatarMargins(left: Int, top: Int, right: Int, bottom: Int) {
            avatarMargins = intArrayOf(left, top, right, bottom)
        }

        override fun setBackground(background: Drawable?) {
            this.background = background
        }

        override fun setBubblePadding(left: Int, top: Int, right: Int, bottom: Int) {


        }

        override fun setTextMargins(left: Int, top: Int, right: Int, bottom: Int) {


        }

        override fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) {

        }

        override fun setComponentAlignment(alignment: Int) {
            contentAlignment = alignment
        }

        override fun setTextAlignment(hAlignment: Int, vAlignment: Int) {
            textAlignment = hAlignment to vAlignment
        }

        override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {

        }

        override fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {

        }

        override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
            margins = intArrayOf(left, top, right, bottom)
        }

        override fun setTextStyle(styleConfig: StyleConfig?) {
            // A null style falls back to StyleConfig.empty(), so the field is never null.
            textStyleConfig = styleConfig ?: StyleConfig.empty()
        }

        override fun setTimestampStyle(timestampStyle: TimestampStyle) {
            timestampStyleConfig = timestampStyle
        }

        override fun setStatusViewTextStyle(statusStyle: StyleConfig) {
            statusTextStyle = statusStyle
        }

        override fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {
            statusTextMargins = intArrayOf(left, top, right, bottom)
        }

        override fun enableStatusView(enable: Boolean) {
            enableStatusDisplay = enable
        }

        override fun enableTimestampView(enable: Boolean) {
            enableTimestamp = enable
        }

        override fun setStatusbarAlignment(alignment: Int) {
            statusbarAlignment = alignment
        }

        override fun setStatusbarComponentsAlignment(alignment: Int) {
            statusbarComponentsAlignment = alignment
        }

        override fun setStatusIconConfig(styleIdRes: Int) {
            statusStyleRes = styleIdRes
        }

        override fun enableStatusbar(enable: Boolean) {
            enableStatusbarDisplay = enable
        }
    }

    /**
     * Creates the content adapters of incoming bubbles.
     */
    interface IncomingBubbleFactory {
        /**
         * Adapter for carousel bubbles; it does not go through the readmore setup.
         */
        fun createIncoming(context: Context): BubbleContentAdapter

        /**
         * Adapter for content elements; it gets the readmore setup when it also implements
         * ReadmoreAdapter.
         */
        fun createExtendedIncoming(context: Context): ExtendedBubbleContentAdapter
    }
}
