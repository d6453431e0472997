/*
 * Builds view holders for upload messages in the chat. It reuses the outgoing-bubble path but
 * replaces the base styling. Each holder gets a fresh adapter from overrideFactory, run through
 * configure.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.view.Gravity
import com.welrolix.convesationui.views.chatelement.BubbleContentAdapter
import com.welrolix.convesationui.views.chatelement.BubbleContentHolder
import com.welrolix.convesationui.views.chatelement.BubbleFactory
import com.welrolix.convesationui.views.chatelement.UploadElementViewHolder

class UploadElementUIProvider : OutgoingElementUIProvider() {

    init {
        // Applies the SDK's outgoing-bubble styling, then centres the text both ways.
        baseConfig = {
            BubbleFactory.applySDKOutgoingCustomization(it)
            it.setTextAlignment(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL)
            it
        }
    }

    override fun internal_getBubbleContentHolder(context: Context): BubbleContentHolder {
        // The configured adapter is cast to BubbleContentAdapter, which throws ClassCastException
        // if the factory returns another type.
        return UploadElementViewHolder(configure(overrideFactory.createOutgoing(context)) as BubbleContentAdapter)
    }
}
