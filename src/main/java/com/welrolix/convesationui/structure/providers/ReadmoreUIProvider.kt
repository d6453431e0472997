/*
 * Supplies the default look of the read-more element. At construction it sets baseConfig to a
 * block that gives the passed ReadmoreAdapter a 16-size light sans-serif style in the dark text
 * color, start alignment, margins and the incoming background color.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.elements.IncomingElementModel
import com.welrolix.convesationui.views.adapters.ReadmoreAdapter
import com.welrolix.nanoengine.model.configuration.StyleConfig

class ReadmoreUIProvider(context: Context) : UIProvider<Unit,ReadmoreAdapter,IncomingElementModel>() {

    init {
        // The block captures context, so colors are looked up each time it runs rather than when
        // the provider is built.
        baseConfig = {
            it.apply {

                setReadmoreStyle(StyleConfig(size = 16,
                    color = ContextCompat.getColor(context, R.color.colorTextDark),
                    font = Typeface.create("sans-serif-light", Typeface.NORMAL)))

                alignReadmore(Gravity.START)
                setReadmoreMargin(10, 6, 0, 12)
                setReadmoreBackground(ColorDrawable(ContextCompat.getColor(context, R.color.incoming_back)))
            }
        }
    }

    /**
     * No factory is used, so both the factory type and its value are Unit.
     */
    override var overrideFactory: Unit = Unit
}
