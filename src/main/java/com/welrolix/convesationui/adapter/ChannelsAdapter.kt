/*
 * RecyclerView adapter that shows a list of NRChannel rows, each built by the provider's factory
 * and bound by ChannelViewHolder. Clicking a row reports its channel to the optional listener. The
 * first row gets startMargin and every later row gets optionsMargin. setChannels swaps in a new
 * list and redraws all rows.
 */
package com.welrolix.convesationui.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welrolix.convesationui.structure.providers.QuickOptionUIProvider
import com.welrolix.nanoengine.model.NRChannel

class ChannelsAdapter(
    private var channels: List<NRChannel> = emptyList(),
    var uiProvider: QuickOptionUIProvider = QuickOptionUIProvider(),
    private val listener: ChannelListener? = null
) : RecyclerView.Adapter<ChannelViewHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val layoutId = uiProvider.overrideFactory.create(parent.context, parent)
        return ChannelViewHolder(layoutId, uiProvider)
    }

    override fun getItemCount(): Int {
        return channels.size
    }


    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // A stale position is logged and the holder is left as it was.
        if (position < 0 || position >= channels.size) {
            Log.e("QuickOptionsAdapter", "onBindViewHolder: position is outOfRange ($position/${channels.size})")
            return
        }

        val item = channels[position]
        holder.apply {
            bind(item)
            with(itemView) {
                setOnClickListener {
                    listener?.onChannelSelected(item)
                }

                // The margin is set only when the layout params carry margins; for example,
                // position 0 takes startMargin and position 3 takes optionsMargin.
                val params = layoutParams as? ViewGroup.MarginLayoutParams
                params?.leftMargin = if (position == 0)
                    uiProvider.startMargin
                else uiProvider.optionsMargin
            }
        }
    }

    fun setChannels(channels: List<NRChannel>) {
        this.channels = channels
        // The whole set is refreshed, since no difference between the old and new lists is worked
        // out.
        notifyDataSetChanged()
    }


}
