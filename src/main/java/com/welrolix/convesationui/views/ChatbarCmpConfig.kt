/*
 * Groups the styling options for a chatbar component: drawable settings, an optional text style
 * and an optional gravity. The two deprecated properties keep no state of their own. They read and
 * write fields of whatever object drawableConfig holds at the time of the call.
 */
package com.welrolix.convesationui.views

import com.welrolix.nanoengine.model.configuration.StyleConfig

class ChatbarCmpConfig {

    var drawableConfig = DrawableConfig()

    var textStyle: StyleConfig? = null

    var gravity: Int? = null

    /**
     * @Description - Sets the padding between the compound drawables and the text
     */
    @Deprecated(message = "We replaced this property with ChatbarCmpConfig.drawableConfig. This Property will not be supported on the next version.", replaceWith = ReplaceWith("ChatbarCmpConfig.drawableConfig", "com.welrolix.convesationui.views.ChatbarCmpConfig.drawableConfig"))
    var compoundDrawablesPadding: Int?
        get() = drawableConfig.compoundDrawablesPadding
        set(value) {
            // The value goes into the current drawableConfig, so assigning a new DrawableConfig
            // afterwards drops it.
            drawableConfig.compoundDrawablesPadding = value
        }

    /**
     * @Description - drawableLocation is the drawable position
     */
    @Deprecated(message = "We replaced this property with ChatbarCmpConfig.drawableConfig. This Property will not be supported on the next version.", replaceWith = ReplaceWith("ChatbarCmpConfig.drawableConfig", "com.welrolix.convesationui.views.ChatbarCmpConfig.drawableConfig"))
    var drawableLocation: Int?
        get() = drawableConfig.drawableLocation
        set(value) {
            // Same forwarding as compoundDrawablesPadding, so both names change one shared object.
            drawableConfig.drawableLocation = value
        }

}
