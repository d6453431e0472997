/*
 * Lists the styling hooks a carousel items view can accept: backgrounds, text styles, alignment,
 * minimum lines, padding and card shape for its info and option areas. Each hook is a no-op by
 * default, so an implementer overrides only the ones it supports.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.RestrictTo

import com.welrolix.nanoengine.model.configuration.StyleConfig

/**
 * RestrictTo LIBRARY limits these hooks to this library, and lint flags callers outside it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface CarouselItemsUIAdapter{

    val uiContext: Context?

    fun setItemBackground(background: Drawable?) {}

    fun overrideOptionsLayoutResource(optionLayoutRes: Int?) {}

    fun setInfoTitleTextStyle(styleConfig: StyleConfig) {}

    fun setInfoTextAlignment(alignment: Int) {}

    fun setInfoTitleMinLines(lines: Int) {}

    fun setInfoSubTitleMinLines(lines: Int) {}

    fun setInfoTextBackground(background: Drawable?) {}

    fun setInfoTextStyle(styleConfig: StyleConfig) {}

    fun setOptionsBackground(background: Drawable?) {}

    fun setOptionsTextStyle(styleConfig: StyleConfig) {}

    fun setOptionsHorizontalAlignment(gravity: Int) {}

    fun setOptionsVerticalAlignment(gravity: Int) {}

    fun setOptionsPadding(left: Int, top: Int, right: Int, bottom: Int) {}

    fun setOptionsLineCount(count: Int) {}

    /**
     * Both values default to 0f, so a call with no arguments passes zero radius and zero
     * elevation.
     */
    fun setCardStyle(radius: Float = 0f, elevation: Float = 0f) {}
}
