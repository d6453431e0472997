package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.sdkcore.utils.px

/**
 * Popup backgrounds, padding and margin applied to the autocomplete input, on top of the inherited
 * settings.
 */
open class AutocompleteViewUIConfig: CustomedAutocompleteUIConfig {

    var belowPopupBackground: Drawable

    var abovePopupBackground: Drawable

    var noPopupBackground: Drawable

    /**
     * Only the first four entries of the given array are kept.
     */
    var padding: IntArray = intArrayOf()
        set(value) {
            field = IntArray(4) { value.getOrElse(it) { 0 } }
        }

    /**
     * Only the first four entries of the given array are kept.
     */
    var margin: IntArray = intArrayOf()
        set(value) {
            field = IntArray(4) { value.getOrElse(it) { 0 } }
        }

    /**
     * Initiates an [AutocompleteViewUIConfig] with default UI values and the given context's drawables.
     * @param context the context used to load the resources.
     */
    constructor(context: Context) : super(context){
        belowPopupBackground = ContextCompat.getDrawable(context, R.drawable.autocomplete_rounded_bottom)!!
        abovePopupBackground = ContextCompat.getDrawable(context, R.drawable.autocomplete_rounded_top)!!
        noPopupBackground = ContextCompat.getDrawable(context, R.drawable.user_input_background)!!
        // Sizes are scaled with toPx; 8 here becomes 8.px pixels.
        padding = intArrayOf(0,0,8.px, 0)
        margin = intArrayOf(5.px, 20.px, 5.px,0)
    }

    /**
     * Initiates an [AutocompleteViewUIConfig] with a preset instance.
     * @param uiConfig [AutocompleteViewUIConfig] instance.
     */
    constructor(uiConfig: AutocompleteViewUIConfig):super(uiConfig){
        belowPopupBackground = uiConfig.belowPopupBackground
        abovePopupBackground = uiConfig.abovePopupBackground
        noPopupBackground = uiConfig.noPopupBackground
        padding = uiConfig.padding
        margin = uiConfig.margin
    }
}
