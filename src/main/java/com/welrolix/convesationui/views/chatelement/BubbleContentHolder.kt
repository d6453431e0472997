/*
 * Binds a chat element to a bubble view through an optional content adapter and an element
 * controller. Assigning the controller applies its default text and timestamp styles. Update lets
 * the incoming, outgoing or upload UI provider customize the adapter, then sets text, status and
 * time, and records the element type. Clear uses that recorded type so the same provider reverts
 * its changes before the adapter is cleared. Each step is skipped when the adapter is null.
 */
package com.welrolix.convesationui.views.chatelement

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import androidx.core.content.ContextCompat
import com.garrilio.core.IncomingElementEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.ContentChatElement
import com.welrolix.convesationui.structure.elements.IncomingElementModel
import com.welrolix.convesationui.structure.elements.OutgoingElementModel
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.adapters.ReadmoreAdapter
import com.welrolix.convesationui.views.carousel.ElementControlledViewHolder
import com.welrolix.sdkcore.utils.TextTagHandler
import com.welrolix.sdkcore.utils.getStringResource
import com.welrolix.sdkcore.utils.toSpanned

open class BubbleContentHolder(protected var contentView: BubbleContentAdapter? = null) : ElementControlledViewHolder {

    /**
     * Element type from the last update, read by clear to pick which provider reverts; null when
     * nothing is bound.
     */
    private var dataType: Int? = null

    /**
     * A non-null controller applies its default styles at once; assigning null keeps whatever
     * style was already applied.
     */
    override var elementController: UIElementController? = null
        set(value) {
            field = value
            value?.run {
                setDefaultStyle(this)
            }
        }

    private fun setDefaultStyle(elementController: UIElementController) {
        contentView?.setDefaultStyle(elementController.textStyleConfig, elementController.timestampStyle)
    }

    protected fun setAvatarIcon(avatar: Drawable? = null) {
        contentView?.setAvatar(avatar)
    }

    override val view: View?
        get() = contentView?.view

    /**
     * Data that is not a ContentChatElement is ignored and the holder is returned unchanged.
     */
    override fun update(data: Any?): BubbleContentHolder {

        if (data is ContentChatElement) {

            dataType =  data.elementType()

            contentView?.run {

                customize(data.elementType(), this, data)

                // status -2 marks an element that could not be recovered from history
                val (spanText: Spanned, statusMessage: String?) = if (data.status() == -2) {
                    // Each string resource has its own fallback: the text falls back to
                    // CorruptedElementText, and the status message falls back to null.
                    SpannableString(this.viewContext.getStringResource("R.string.history_element_recovery_error")
                            ?: CorruptedElementText) to
                            this.viewContext.getStringResource("R.string.broken_element_status")?.toString()
                } else prepareTextContent(data) to null

                // The handler reads elementController only when a link is pressed, so whichever
                // controller is set at that moment receives the link_clicked event.
                setText(spanText) {
                    elementController?.handleEvent("user_action", IncomingElementEvent(data.chatStatement, "link_clicked", it))
                }

                setStatus(data.status(), statusMessage)

                // With no controller the comparison with true fails, so the status bar is turned
                // off instead of showing a time.
                if (elementController?.isEnabled("TimestampDisplay",
                                UiConfigurations.FeaturesDefaults.isEnabled("TimestampDisplay")) == true) {
                    // -1 means the timestamp is unknown
                    if (data.timestamp != -1L) {
                        setTime(data.timestamp)
                    }
                } else enableStatusbar(false)
            }
        }

        return this
    }

    /**
     * Reverting uses the type recorded by update and happens before the adapter is cleared;
     * resetting dataType makes a second clear skip the revert.
     */
    override fun clear() {
        super.clear()
        contentView?.run {
            dataType?.let {
                revertChanges(it, this)
            }
            clear()
        }
        dataType = null
    }

    // element type 1 is outgoing, 9 is upload, all others are handled as incoming
    private fun customize(viewType: Int, adapter: BubbleContentAdapter, data: ContentChatElement) {
        when (viewType) {
            ChatElement.OutgoingElement -> {
                elementController?.elementUIProvider?.outgoingUIProvider?.run {

                    customize?.invoke(adapter, data as? OutgoingElementModel)
                }
            }
            ChatElement.UploadElement -> {
                elementController?.elementUIProvider?.uploadUIProvider?.run {

                    customize?.invoke(adapter, data as? OutgoingElementModel)
                }
            }
            else -> {
                elementController?.elementUIProvider?.incomingUIProvider?.run {

                    customize?.invoke(adapter, data as? IncomingElementModel)
                }
            }
        }
    }

    /**
     * Mirrors customize; for incoming types, an adapter that is also a ReadmoreAdapter first has
     * its read-more changes undone.
     */
    private fun revertChanges(viewType: Int, adapter: BubbleContentAdapter) {

        when (viewType) {
            ChatElement.OutgoingElement -> {
                elementController?.elementUIProvider?.outgoingUIProvider?.run {

                    revertChanges(adapter)
                }
            }
            ChatElement.UploadElement -> {
                elementController?.elementUIProvider?.uploadUIProvider?.run {
                    revertChanges(adapter)
                }
            }
            else -> {
                elementController?.elementUIProvider?.incomingUIProvider?.run {

                    (adapter as? ReadmoreAdapter)?.run { readmoreUIProvider.revertChanges(this) }

                    revertChanges(adapter)
                }
            }
        }
    }

    /**
     * Content that is not outgoing goes through the HTML tag handler with a placeholder image; a
     * null or empty result falls back to the raw content's toSpanned. Type 1 skips parsing and
     * uses toSpanned directly.
     */
    protected open fun prepareTextContent(data: ContentChatElement): Spanned {
        // outgoing content (type 1) is not parsed as html
        return (if (data.elementType() == 1) null else data.content)?.let {
            TextTagHandler.getSpannedHtmlWithImages(it, viewContext, viewContext?.let { context ->
                ContextCompat.getDrawable(context, R.drawable.image_placeholder)
            }).takeIf { spanned -> spanned?.isNotEmpty() != false } ?: it.toSpanned()
        } ?: data.content.toSpanned()
    }
}
