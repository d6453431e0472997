package com.welrolix.convesationui.views

import com.welrolix.nanoengine.model.configuration.StyleConfig

/**
 * Gravity and text style start as null. Drawable settings start from a new DrawableConfig.
 */
class ChatbarCmpConfig {

    private var drawableConfig = DrawableConfig()

    fun getDrawableConfig() = drawableConfig

    /**
     * The deprecated properties read and write whichever instance is set here. Values set through
     * them before a replacement are lost.
     */
    fun setDrawableConfig(drawableConfig: DrawableConfig) {
        this.drawableConfig = drawableConfig
    }

    private var textStyle: StyleConfig? = null

    fun getTextStyle() = textStyle

    fun setTextStyle(textStyle: StyleConfig?){
        this.textStyle = textStyle
    }

    private var gravity: Int? = null

    fun getGravity() = gravity

    fun setGravity(gravity: Int?) {
        this.gravity = gravity
    }

    /**
     * @Description - Sets the padding between the compound drawables and the text
     */
    @Deprecated(message = "We replaced this property with ChatbarCmpConfig.drawableConfig. This Property will not be supported on the next version.", replaceWith = ReplaceWith("ChatbarCmpConfig.drawableConfig", "com.welrolix.convesationui.views.ChatbarCmpConfig.drawableConfig"))
    var compoundDrawablesPadding: Int?
        get() = drawableConfig.compoundDrawablesPadding
        set(value) {
            // Writes through, so the value is also seen via getDrawableConfig().
            drawableConfig.compoundDrawablesPadding = value
        }

    /**
     * @Description - drawableLocation is the drawable position
     */
    @Deprecated(message = "We replaced this property with ChatbarCmpConfig.drawableConfig. This Property will not be supported on the next version.", replaceWith = ReplaceWith("ChatbarCmpConfig.drawableConfig", "com.welrolix.convesationui.views.ChatbarCmpConfig.drawableConfig"))
    var drawableLocation: Int?
        get() = drawableConfig.drawableLocation
        set(value) {
            drawableConfig.drawableLocation = value
        }

}
