/*
 * Groups the UI providers for the chat's incoming, outgoing, system and upload elements with a
 * replaceable factory that names the layouts for the date header and the waiting-progress row. All
 * four sub-providers are built once, when this provider is constructed.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.view.View

import com.welrolix.convesationui.R
import com.welrolix.convesationui.viewholder.ProgressViewHolder
import com.welrolix.convesationui.viewholder.base.ChatComponentViewHolder

class ChatElementsUIProvider(context: Context) : UIProvider<ChatElementsUIProvider.ChatElementsFactory, Unit, Unit>() {

    val incomingUIProvider : IncomingElementUIProvider =
        IncomingElementUIProvider(context)
    val outgoingUIProvider : OutgoingElementUIProvider =
        OutgoingElementUIProvider()
    val systemUIProvider : SystemElementUIProvider =
        SystemElementUIProvider(context)
    val uploadUIProvider : UploadElementUIProvider =
        UploadElementUIProvider()

    fun internal_getProgressViewHolder(view:View):ChatComponentViewHolder =
        ProgressViewHolder(view)

    override var overrideFactory: ChatElementsFactory = ChatElementsFactory.Defaults()

    interface ChatElementsFactory {

        // Defaults overrides nothing, so both ViewInfo values come from the interface's default
        // methods, and a custom factory can replace either one alone.
        class Defaults : ChatElementsFactory

        fun datestampInfo() = ViewInfo(R.layout.chat_header_view, R.id.header_text)

        fun waitingProgressInfo() = ViewInfo(R.layout.progress_item_viewholder)
    }
}
