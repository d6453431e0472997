/*
 * Builds and styles the typing indicator. create asks overrideFactory for an adapter and passes it
 * to configure. The default adapter is a TypingView. baseConfig, set at construction, gives it a
 * typing drawable with padding of 5 converted by toPx, the agent typing text, a 12-size gray style
 * and margins.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.DrawableConfig
import com.welrolix.convesationui.views.TypingUIAdapter
import com.welrolix.convesationui.views.TypingView
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.toPx

class TypingUIProvider(context: Context) : UIProvider<TypingUIProvider.TypingFactory, TypingUIAdapter, TypingView>() {

    interface TypingFactory {

        open fun create(context: Context): TypingUIAdapter = TypingView(context)

        open class Defaults : TypingFactory {
            override fun create(context: Context): TypingUIAdapter = super.create(context)
        }

    }

    init {
            baseConfig = {
                it.apply {
                    // The drawable, string and color lookups run when the block is invoked, using
                    // the captured context.
                    val config = DrawableConfig(ContextCompat.getDrawable(context, R.drawable.typing_drawable))

                    config.compoundDrawablesPadding = 5.toPx()
                    setDrawable(config)
                    setText(context.resources.getString(R.string.agent_typing))
                    setTextStyle(StyleConfig(
                        size = 12,
                        color = ContextCompat.getColor(context, R.color.colorAccentGray)))
                    setMargin(18, 0, 0, -16)
            }
        }
    }

    /**
     * Assign another factory before calling create to supply a different TypingUIAdapter.
     */
    override var overrideFactory: TypingFactory = TypingFactory.Defaults()

    fun create(context: Context) = configure(overrideFactory.create(context))
}
