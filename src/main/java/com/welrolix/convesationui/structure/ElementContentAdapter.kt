/*
 * Contract for the text content of a conversation element, extending StatusbarAdapter. Styling,
 * link colour, spacing, alignment and the movement method are optional no-op defaults. The text,
 * its background and the selectable flag must be implemented.
 */
package com.welrolix.convesationui.structure

import android.graphics.drawable.Drawable
import android.text.method.MovementMethod

import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

interface ElementContentAdapter : StatusbarAdapter {

    /**
     * When called without arguments, it passes empty StyleConfig and TimestampStyle objects.
     */
    fun setStyle(textStyle: StyleConfig = StyleConfig.empty(),
                 timestampStyle: TimestampStyle = TimestampStyle.empty()) {}

    fun setDefaultStyle(defaultTextStyle: StyleConfig = StyleConfig.empty(),
                        defaultTimestampStyle: TimestampStyle = TimestampStyle.empty()) {}

    fun setLinkTextColor(color: Int) {}
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {}
    fun setTextAlignment(alignment: Int) {}
    fun setMovementMethod(movement: MovementMethod?) {}


    var text: CharSequence?
    var textBackground: Drawable?
    var adaptSelectableText:Boolean
}
