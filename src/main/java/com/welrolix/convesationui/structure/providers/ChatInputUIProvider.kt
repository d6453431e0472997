/*
 * Holds the autocomplete input's UI config and the send-button provider, and supplies the factory
 * that creates the chat input view with both configs attached.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context

import com.welrolix.convesationui.views.autocomplete.ChatAutocompleteUIConfig
import com.welrolix.convesationui.views.autocomplete.ChatAutocompleteView
import com.welrolix.convesationui.views.autocomplete.ChatInputUIConfig
import com.welrolix.convesationui.views.autocomplete.ChatInputViewProvider

class ChatInputUIProvider(context: Context) : UIProvider<ChatInputUIProvider.ChatInputUIProviderFactory, Unit, Unit>() {

    var uiConfig : ChatAutocompleteUIConfig = ChatAutocompleteUIConfig(
        context
    )

    val sendCmpUIProvider =
        SendCmpUIProvider(
            context
        )

    /**
     * The default factory builds the view through the interface's default create, then attaches a
     * ChatInputUIConfig that combines both configs. uiConfig is read each time create runs, so
     * reassigning it affects only views created afterwards. A replacement factory must attach its
     * own config.
     */
    override var overrideFactory: ChatInputUIProviderFactory = object : ChatInputUIProviderFactory {
        override fun create(context: Context): ChatInputViewProvider {
            return super.create(context).also {
                it.uiConfig = ChatInputUIConfig(uiConfig, sendCmpUIProvider.uiConfig)
            }
        }
    }

    interface ChatInputUIProviderFactory {
        /**
         * The default factory above reaches this through super.create.
         */
        fun create(context: Context): ChatInputViewProvider = ChatAutocompleteView(context)
    }

}
