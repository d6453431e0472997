/*
 * Supplies the views for quick options. QuickOptionsFactory gives a default body to every member,
 * so Defaults is an empty subclass and a custom factory can override only the layout info or one
 * method. internal_getQuickOptionsViewHolder wraps the container from createContainer in a
 * QuickOptionsViewHolder. startMargin and optionsMargin are public pixel values, 18 and 5 before
 * toPx conversion.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.welrolix.convesationui.R
import com.welrolix.convesationui.viewholder.QuickOptionsViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.chatelement.ChatElementOptionsAdapter
import com.welrolix.convesationui.views.chatelement.ChatElementOptionsView
import com.welrolix.nanoengine.model.Channels
import com.welrolix.nanoengine.model.conversation.statement.QuickOption
import com.welrolix.sdkcore.utils.getDrawableResource
import com.welrolix.sdkcore.utils.toPx

class QuickOptionUIProvider : UIProvider<QuickOptionUIProvider.QuickOptionsFactory, ChatElementOptionsAdapter, List<QuickOption>>() {

    interface QuickOptionsFactory : UIInfoFactory {
        /**
         * Inflates info().layoutRes with attachToRoot false, so parent only supplies layout params
         * and the caller must add the view itself.
         */
        fun create(context:Context, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(info().layoutRes, parent, false)
        }

        /**
         * If layoutParams is null or not MarginLayoutParams the cast yields null and no top margin
         * is set.
         */
        fun createContainer(context:Context) : ChatElementOptionsAdapter = ChatElementOptionsView(context).apply{
            (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 10.toPx()
        }

        /**
         * Any channel type other than the three listed gives null, which is passed to
         * getDrawableResource.
         */
        fun generateDefaultChannelImage(context:Context, channelType:Int): Drawable? =
                context.getDrawableResource(when (channelType) {
                    // channel type codes: 5 phone, 3 chat, 1 email
                    Channels.PhoneNumber -> "R.drawable.call_channel"
                    Channels.Chat -> "R.drawable.chat_channel"
                    Channels.Ticket -> "R.drawable.email_channel"
                    else -> null
                })

        override fun info(): ViewInfo = ViewInfo(R.layout.incoming_quick_options, R.id.option_button)

        open class Defaults : QuickOptionsFactory
    }

    var startMargin = 18.toPx()

    var optionsMargin = 5.toPx()

    /** Factory used to create the quick options views */
    override var overrideFactory: QuickOptionsFactory = QuickOptionsFactory.Defaults()

    /** @suppress */
    fun internal_getQuickOptionsViewHolder(context: Context, uiElementController: UIElementController) =
            QuickOptionsViewHolder(overrideFactory.createContainer(context), uiElementController)

}
