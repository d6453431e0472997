/*
 * Creates the chat bar. The factory makes a ChatbarViewProvider, configure applies the styling,
 * and internal_getChatBarComponent wraps the result in a ChatbarComponent. The default styling in
 * baseConfig uses the constructor's context, not the one passed to create, for the background and
 * the transcript icon.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.view.Gravity

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.ChatbarCmpAdapter
import com.welrolix.convesationui.views.ChatbarCmpConfig
import com.welrolix.convesationui.views.ChatbarComponent
import com.welrolix.convesationui.views.ChatbarViewImp
import com.welrolix.sdkcore.utils.toPx

class ChatBarCmpUIProvider(context: Context) :
    UIProvider<ChatBarCmpUIProvider.ChatBarFactory, ChatbarCmpAdapter, Unit>()  {

    init {
        baseConfig = { adapter ->
            adapter.apply {
                setBackground(ContextCompat.getDrawable(context, R.drawable.layout_elevated_background))
                configAgentCmp(
                    ChatbarCmpConfig().apply {
                        // The agent part sits at the start, centered vertically, with a 10 gap
                        // (through toPx) before its compound drawables. The end part aligns to the
                        // end.
                        drawableConfig.compoundDrawablesPadding = 10.toPx()
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    }
                )
                configEndCmp(
                    ChatbarCmpConfig().apply {
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL }
                )
                userTranscriptImage = ContextCompat.getDrawable(context, R.drawable.email)
                setPadding(16, 9, 16, 14)
                gravity(Gravity.TOP)
                cmpElevation = 4.toPx().toFloat()
            }
        }
    }

    override var overrideFactory: ChatBarFactory = ChatBarFactory.Default()

    fun internal_getChatBarComponent(context: Context) = ChatbarComponent(context, create(context))

    internal fun create(context: Context): ChatbarComponent.ChatbarViewProvider {
        // configure runs only for its side effect. create returns the provider itself, not
        // whatever configure returns.
        return overrideFactory.create(context).also {
            configure.invoke(it)
        }

    }

    interface ChatBarFactory {

        /**
         * The default body delegates to a fresh Default, so an implementation that overrides
         * nothing still produces a ChatbarViewImp.
         */
        fun create(context: Context): ChatbarComponent.ChatbarViewProvider = Default().create(context)

        class Default : ChatBarFactory {
            override fun create(context: Context): ChatbarComponent.ChatbarViewProvider {
                return ChatbarViewImp(context)
            }
        }
    }
}
