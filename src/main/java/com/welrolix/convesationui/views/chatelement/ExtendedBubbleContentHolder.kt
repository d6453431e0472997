/*
 * Adds options and read-more handling on top of the bubble holder's update. On each update, any
 * previous inline options are cleared and new ones are built in the adapter's options container.
 * Selecting an option reports a user action to the element controller. When the controller returns
 * a threshold, long non-live texts are cut at it and an "open_article" read-more action is
 * enabled. All adapter-specific calls are skipped when the content view is not an
 * ExtendedBubbleContentAdapter.
 */
package com.welrolix.convesationui.views.chatelement

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.view.ViewGroup

import com.garrilio.core.IncomingElementEvent
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.IncomingElementModel
import com.welrolix.convesationui.structure.elements.OptionsChatElement
import com.welrolix.convesationui.views.InlineOptionsAdapter
import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.convesationui.views.OptionsProperties
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

open class ExtendedBubbleContentHolder(contentView: BubbleContentAdapter? = null) : BubbleContentHolder(contentView) {

    /**
     * This is set only when both the options container and the style config exist. It is never
     * reset to null, even after clear.
     */
    private var inlineOptions: InlineOptionsAdapter? = null

    override fun update(data: Any?): ExtendedBubbleContentHolder {
        // The base update runs first, and this holder is returned instead of the base result.
        super.update(data)
        data?.let { element ->
            if (element is OptionsChatElement)
                updateOptions(element)

            (contentView as? ExtendedBubbleContentAdapter)?.apply {
                // Read-more is refreshed for any non-null data. The model argument is null when
                // the data is not an IncomingElementModel.
                updateReadmore(
                    elementController?.elementUIProvider?.incomingUIProvider?.readmoreUIProvider,
                    data as? IncomingElementModel)
            }
        }

        return this
    }

    private fun updateOptions(chatElement: OptionsChatElement) {

        val optionsStyleConfig =
            elementController?.elementUIProvider?.incomingUIProvider?.persistentOptionsUIProvider
        val optionsContainer: ViewGroup? =
            (contentView as? ExtendedBubbleContentAdapter)?.getOptionsContainer()

        // Clearing happens before the null checks, so old options are removed even when no new
        // ones can be built.
        inlineOptions?.clear()

        if (optionsContainer != null && optionsStyleConfig != null) {
            val persistentOptions = chatElement.hasPersistentOptions()
            val hasInlineOptions = chatElement.hasInlineOptions()
            // Persistent options take priority over quick options. With neither, options is null
            // and setOptions still runs.
            val options = when {
                persistentOptions -> chatElement.getPersistentOptions()
                hasInlineOptions -> chatElement.getQuickOptions()
                else -> null
            }
            inlineOptions = InlineOptionsAdapter().apply {
                val props = OptionsProperties(mutableMapOf())
                with(optionsStyleConfig.optionsStyleConfig) {
                    // The text size is always assigned, even when it is null. Color and font only
                    // overwrite props when they are present.
                    props.optionsTextSize = size?.toFloat()
                    color?.apply { props.optionsTextColor = this.toInt() }
                    font?.apply { props.optionsFont = this }
                }

                props.optionsListener = object : OptionActionListener {
                    override fun onSelected(option: QuickOption, position: Int) {
                        elementController?.handleEvent(
                            "user_action",
                            IncomingElementEvent(
                                chatElement.chatStatement,
                                "option_selection", option
                            )
                        )
                        // The element's quick options are cleared only after the selection event
                        // has been sent.
                        chatElement.clearQuickOptions()
                    }
                }
                // The layout resource and the active view id come from the style config's override
                // factory.
                with(optionsStyleConfig.overrideFactory.info()) {
                    setOptions(
                        optionsContainer,
                        options,
                        persistentOptions,
                        layoutRes,
                        innerActiveViewId,
                        props
                    )
                }
            }
        }
    }

    override fun prepareTextContent(data: ContentChatElement): Spanned {

        val txt = super.prepareTextContent(data)
        // The threshold depends on the text length. With no controller it is -1, so no value of
        // zero or below cuts the text.
        val threshold : Int = elementController?.getReadmoreThreshold(txt.length) ?: -1
        // Long non-live texts are cut at the threshold and get a read-more action
        if (threshold > 0 && !data.scope.isLive){
            (contentView as? ExtendedBubbleContentAdapter)?.enableReadmore(true) {
                elementController?.handleEvent("user_action",
                    IncomingElementEvent(data.chatStatement,
                        "open_article"
                    ))
            }
            // For example, a 500-character text with a threshold of 200 gives the first 200
            // characters followed by "...", which is 203 characters.
            return SpannableStringBuilder(TextUtils.concat(txt.subSequence(0, threshold))).append("...")
        } else {
            (contentView as? ExtendedBubbleContentAdapter)?.enableReadmore(false)
        }

        return txt
    }

    override fun clear() {
        super.clear()
        // inlineOptions keeps its reference after it is cleared.
        inlineOptions?.clear()
        contentView?.clear()
    }
}
