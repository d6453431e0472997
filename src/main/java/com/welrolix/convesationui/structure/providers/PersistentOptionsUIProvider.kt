package com.welrolix.convesationui.structure.providers

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.adapters.ExtendedBubbleContentUIAdapter
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.toPx

class PersistentOptionsUIProvider : UIProvider<UIInfoFactory, Unit, Unit>() {

    /** Sets further configurations required for the Style of the persistent buttons root layout */
    var optionsStyleConfig = StyleConfig.empty()

    /** Sets further configurations required on the Style of the persistent options incoming bubble */
    var contentStyleConfig : (ExtendedBubbleContentUIAdapter?)-> ExtendedBubbleContentUIAdapter? = {
        it?.apply {
            setTextBackground(ContextCompat.getDrawable(uiContext, R.drawable.incoming_text_back))
            setBackground(ContextCompat.getDrawable(uiContext, R.drawable.incoming_persistent_back))
            setTextPadding(10.toPx(), 10.toPx(), 10.toPx(), 10.toPx())
            // The bubble gets padding only at the bottom (5dp); the 10dp applies around the text
            // only.
            setBubblePadding(0,0,0,5.toPx())
        }
    }

    /** Factory providing the persistent option layout and button id */
    override var overrideFactory: UIInfoFactory = object : UIInfoFactory{
        // The button id is expected to exist inside the given layout.
        override fun info(): ViewInfo = ViewInfo(R.layout.viewholder_persistent_option, R.id.persistent_option_button)
    }
}
