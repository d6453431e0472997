/*
 * Styling operations a system message view exposes: text style, optional background and content
 * wrapping.
 */
package com.welrolix.convesationui.structure.providers

import android.graphics.drawable.Drawable
import com.welrolix.nanoengine.model.configuration.StyleConfig

/**
 * SystemView control interface
 * Allows to control [setTextStyle]
 *
 */
interface SystemElementAdapter {

    fun setTextStyle(styleConfig: StyleConfig)

    fun setBackground(background: Drawable?)

    fun setWrapContent(wrap: Boolean)
}
