/*
 * Holds one channel row: at creation it finds the text view by the id in the provider factory's
 * info, and bind sets its text, tags it with the icon URL and starts loading the icon.
 */
package com.welrolix.convesationui.adapter

import android.view.View
import android.widget.TextView

import com.welrolix.convesationui.structure.providers.QuickOptionUIProvider
import com.welrolix.nanoengine.model.NRChannel

class ChannelViewHolder (itemView: View, private val uiProvider: QuickOptionUIProvider): OptionBaseViewHolder(itemView) {

    private var channelText: TextView? = null

    init {
        itemView.findViewById<TextView>(uiProvider.overrideFactory.info().innerActiveViewId)?.let {
            // When the found view is a child and not the row itself, its own clicks are turned off
            // so taps reach the row's click listener.
            if (itemView != it) {
                it.isClickable = false
                it.isLongClickable = false
            }

            channelText = it
        }
    }

    fun bind(channeling: NRChannel) {

        channelText?.apply {
            text = channeling.buttonText

            // The async icon callback finds its target by this tag, so a view rebound to another
            // icon no longer matches and keeps its new icon.
            tag = channeling.icon
            applyOptionIcon(uiProvider.overrideFactory::generateDefaultChannelImage, channeling.getChannelType(), channeling.icon, this)
        }
    }

}
