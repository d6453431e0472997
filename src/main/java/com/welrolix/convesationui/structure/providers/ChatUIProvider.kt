/*
 * Top-level UI provider for the chat screen. It owns the nested providers for elements, input,
 * typing, queue, articles, uploads and the chat bar, plus the background drawable and a factory
 * giving the auto-scroll button layout. The element and input providers are built eagerly from the
 * context. The others are created on first access and then reused.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R

class ChatUIProvider(context: Context) : UIProvider<ChatUIProvider.ChatUIFactory,Unit, Unit>() {

    private var botUiProviderInternal: BotUiProvider? = null
    /**
     * Created on first read with this provider as its argument, then cached in the backing field
     * so later reads return the same instance; the bold provider below works the same way.
     */
    internal val botUiProvider get() : BotUiProvider = botUiProviderInternal ?: BotUiProvider(this).also { botUiProviderInternal = it }

    private var boldUiProviderInternal: BoldUiProvider? = null
    internal val boldUiProvider get() : BoldUiProvider = boldUiProviderInternal ?: BoldUiProvider(this).also { boldUiProviderInternal = it }

    val chatElementsUIProvider : ChatElementsUIProvider =
        ChatElementsUIProvider(context)

    val chatInputUIProvider : ChatInputUIProvider =
        ChatInputUIProvider(context)

    /**
     * Each lazy block captures the constructor's context, so that context stays referenced until
     * the provider is first read.
     */
    val typingUIProvider : TypingUIProvider by lazy { TypingUIProvider(context) }

    val queueCmpUIProvider : QueueCmpUIProvider by lazy { QueueCmpUIProvider(context) }
    val articleUIProvider : ArticleUIProvider by lazy { ArticleUIProvider(context) }
    val uploadsCmpUIProvider : UploadsbarCmpUIProvider by lazy { UploadsbarCmpUIProvider(context) }
    val chatBarCmpUiProvider : ChatBarCmpUIProvider by lazy { ChatBarCmpUIProvider(context) }
    
    /**
     * Loaded from the library's bg drawable at construction. getDrawable may return null, and
     * callers can replace or clear the value.
     */
    var chatBackground : Drawable? = ContextCompat.getDrawable(context, R.drawable.bg)

    override var overrideFactory: ChatUIFactory = ChatUIFactory.Defaults()

    interface ChatUIFactory {
        fun autoScrollerInfo() = ViewInfo(R.layout.scroll_button)

        open class Defaults : ChatUIFactory {

        }
    }
}
