/*
 * Extends StyleConfig with CSS-ready font fields: a family name, font-style and font-weight
 * strings, and an optional font URL. Both constructors fill these and pass a Typeface style
 * integer through setFontStyle, which turns it into the "normal", "italic" or "bold" strings held
 * in FontParams.
 */
package com.welrolix.convesationui.utils

import android.graphics.Typeface

import com.welrolix.nanoengine.model.configuration.StyleConfig

internal class CssStyleConfig : StyleConfig {

    var fontFamily: String = ""
    var fontStyle : String = FontParams.Normal
    var fontWeight : String = FontParams.Normal
    var fontUrl: String? = null

    constructor(fontFamily: String = "",
                size: Int? = null,
                color: Int? = null,
                typefaceStyle: Int = Typeface.NORMAL,): super(size, color, Typeface.create(fontFamily, typefaceStyle)) {
        this.fontFamily = fontFamily
        this.setFontStyle(typefaceStyle)
    }

    constructor(fontFamily: String = "", fontUrl: String? = null, styleConfig: StyleConfig?) :
            super(styleConfig?.size, styleConfig?.color, styleConfig?.font) {

        this.fontUrl = fontUrl
        this.fontFamily = fontFamily
        styleConfig?.font?.style?.let { setFontStyle(it) }
    }

    fun setFontStyle(typeface: Int) {
        // BOLD_ITALIC sets both italic style and bold weight; any other value, including NORMAL,
        // leaves both at normal.
        fontStyle = if (typeface == Typeface.ITALIC || typeface == Typeface.BOLD_ITALIC)
            FontParams.Italic else FontParams.Normal
        fontWeight = if (typeface == Typeface.BOLD || typeface == Typeface.BOLD_ITALIC)
            FontParams.Bold else FontParams.Normal
    }

    object FontParams {
        const val Normal = "normal"
        const val Italic = "italic"
        const val Bold = "bold"
    }
}
