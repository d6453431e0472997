/*
 * Row for a QuickOption. Clicks on the text view found by optionActionId report the option and the
 * holder's adapter position to a listener set after creation. bind stores the option and shows its
 * text. For any channel type other than Channels.None, it tags the view with the channel icon URL
 * and loads the icon through the base class.
 */
package com.welrolix.convesationui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import com.welrolix.convesationui.views.OptionActionListener
import com.welrolix.nanoengine.model.Channels
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

class OptionItemViewHolder(itemView: View, optionActionId: Int)  : OptionBaseViewHolder(itemView) {

    private var option: QuickOption? = null
    /**
     * The !! makes creation throw if the layout lacks a view with that id.
     */
    val textView: TextView = itemView.findViewById<TextView>(optionActionId)!!
    private var listener: OptionActionListener? = null

    private var getDrawableFun:  ((Context, Int) -> Drawable?)? = null
    private var optionChannelType = 0

    constructor(itemView: View, optionActionId: Int, optionChannelType: Int, getDrawable : ((Context, Int) -> Drawable?)? = null) : this(itemView, optionActionId) {
        getDrawableFun = getDrawable
        this.optionChannelType = optionChannelType
    }
    init {
        // A click before the first bind, or with no listener set, does nothing.
        textView.setOnClickListener {
            listener?.let { listener ->
                option?.let {
                    listener.onSelected(it, adapterPosition)
                }
            }
        }
    }

    fun listener(): OptionActionListener? {
        return listener
    }

    fun listener(listener: OptionActionListener?) {
        this.listener = listener
    }

    fun bind(quickOption: QuickOption, optionChannelType: Int) {
        this.option = quickOption
        textView.text = quickOption.text ?: ""

        // Without a channel, no icon is loaded and the tag stays as it was.
        if (optionChannelType != Channels.None) {
            textView.tag = quickOption.nRchannel.icon
            applyOptionIcon(getDrawableFun, optionChannelType, quickOption.nRchannel.icon, textView)
        }
    }

}
