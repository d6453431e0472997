/*
 * Supplies optional text and drawable hooks for a component adapter; most are empty by default,
 * and Defaults implements the interface with none overridden.
 */
package com.welrolix.convesationui.views

import android.graphics.drawable.Drawable
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.dp

interface FloatingTextCmpAdapter<DATA> : PortableCmpAdapter<DATA> {

    fun locateOnTop() {}

    fun setTextStyle(styleConfig: StyleConfig) {}

    /**
     * Wraps the drawable and padding in a DrawableConfig and forwards it, so overriding the config
     * overload handles both calls.
     */
    fun setDrawable(drawable: Drawable?, compoundDrawablePadding: Int = 5.dp) {
        val config = DrawableConfig(drawable)
        config.compoundDrawablesPadding = compoundDrawablePadding
        setDrawable(config)
    }

    fun setDrawable(drawableConfig: DrawableConfig) {}

    open class Defaults<DATA> : FloatingTextCmpAdapter<DATA>
}
