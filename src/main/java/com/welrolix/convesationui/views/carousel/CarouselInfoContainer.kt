/*
 * Describes a carousel info view that shows an icon next to text with an optional timestamp.
 * Implementers must supply margins, text style, timestamp style and default style, while the other
 * setters do nothing unless they are overridden.
 */
package com.welrolix.convesationui.views.carousel

import android.graphics.drawable.Drawable
import android.text.Spanned
import com.welrolix.convesationui.structure.ViewContainer
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import kotlin.annotation.AnnotationRetention

interface CarouselInfoContainer : ViewContainer {

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)

    fun setText(text: Spanned) {}

    fun setIconTextGap(pixelsGap: Int) {}

    fun setIconAlignment(@IconAlignment alignment: Int) {}

    fun setTextBackground(background: Drawable?) {}

    fun setIcon(icon: Drawable?) {}

    fun setTime(time: Long) {}

    fun enableTimestamp(state: Boolean) {}

    fun setTimestampStyle(timestampStyle: TimestampStyle)

    fun setTextStyle(styleConfig: StyleConfig)

    fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle)

    /**
     * Retention is SOURCE, so this marker is dropped at compile time and checks nothing at
     * runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class IconAlignment
}
