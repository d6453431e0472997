/*
 * Builds the view holder that shows an outgoing chat message. internal_getOutgoingViewHolder wraps
 * the view from injectCustomOutgoingBubble in a ChatBubbleComponentViewHolder. That method builds
 * an outgoing ChatElementView around a bubble holder whose adapter comes from overrideFactory and
 * passes through configure. It then attaches each prepared holder and hands the view to
 * customizeDisplay. The init block sets baseConfig to BubbleFactory's outgoing customization.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context

import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.OutgoingElementModel
import com.welrolix.convesationui.viewholder.ChatBubbleComponentViewHolder
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.adapters.BubbleContentUIAdapter
import com.welrolix.convesationui.views.chatelement.BubbleContentAdapter
import com.welrolix.convesationui.views.chatelement.BubbleContentHolder
import com.welrolix.convesationui.views.chatelement.BubbleFactory
import com.welrolix.convesationui.views.chatelement.ChatElementComponentHolder
import com.welrolix.convesationui.views.chatelement.ChatElementView

open class OutgoingElementUIProvider : UIProvider<OutgoingElementUIProvider.OutgoingFactory, BubbleContentUIAdapter, OutgoingElementModel>()  {

    init {
        baseConfig = { config ->
            BubbleFactory.applySDKOutgoingCustomization(config)
        }
    }

    /** Factory used to create the outgoing bubble content */
    override var overrideFactory: OutgoingFactory = BubbleFactory

    /** @suppress */
    fun internal_getOutgoingViewHolder(context: Context, controller: UIElementController): ChatElementViewHolder =
            ChatBubbleComponentViewHolder(injectCustomOutgoingBubble(context), controller)

    /**
     * dataElement defaults to null and the one caller shown omits it, so each holder here is
     * applied with a null element.
     */
    private fun injectCustomOutgoingBubble(context: Context,
                                           dataElement: ContentChatElement? = null): ChatElementComponentHolder {

        with(ChatElementView.OutgoingBuilder().apply { bubbleView(internal_getBubbleContentHolder(context)) }) {

            prepareHolders(context)

            // falls back to a newly created view when the builder provides none
            val elementView = chatElementView as? ChatElementView
                    ?: ChatElementView::class.java.getConstructor(Context::class.java).newInstance(context)

            return customizeDisplay(elementView.apply {
                for(holderData in holders){
                    // A holder entry whose holder is null is skipped with continue, and the rest
                    // are still applied.
                    applyHolder(holderData.holder?:continue, holderData.id, dataElement)
                }
                // Layout is requested once, after every holder is attached, so the view is
                // measured again with all of them in place.
                requestLayout()
            })
        }
    }

    /** @suppress */
    internal open fun internal_getBubbleContentHolder(context: Context) =
            BubbleContentHolder(configure(overrideFactory.createOutgoing(context)) as BubbleContentAdapter)

    /**
     * The default is BubbleFactory; whatever createOutgoing returns goes through configure and is
     * cast back to BubbleContentAdapter, and that cast throws if configure returns another type.
     */
    interface OutgoingFactory {
        fun createOutgoing(context:Context) : BubbleContentAdapter
    }

}
