/*
 * Holds the styling values that the form components read: text styles, backgrounds, foreground
 * colors and spacing. Property initializers set built-in defaults first. The Context constructor
 * then overwrites them from app resources, so a host app can restyle forms through resource
 * overrides and can still change any property afterwards. With the no-argument constructor or a
 * null context, every default stays in place.
 */
package com.welrolix.convesationui.bold.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.toPx

open class FormConfiguration {

    /**
     * The first StyleConfig argument is a plain integer, and the Context constructor reads it from
     * an integer resource rather than a dimension.
     */
    var fieldMainTextStyle: StyleConfig = StyleConfig(12, Color.BLACK, Typeface.DEFAULT)
    var fieldSubTextStyle: StyleConfig = StyleConfig(10, Color.BLACK, Typeface.DEFAULT)

    /**
     * Stays null with the default constructor; only the Context constructor assigns a color
     * drawable.
     */
    var fieldBackground: Drawable? = null
    var ratingFieldBackground: Drawable? = null

    /**
     * Holds a style resource id, not a drawable or color, and is null unless a context was
     * supplied.
     */
    var fieldHintStyleRes: Int? = null

    var selectionDropdownBackground: Drawable? = ColorDrawable(Color.WHITE)
    var selectionDropdownTitleBackground: Drawable? = ColorDrawable(Color.WHITE)

    var availableForeground: Int = Color.BLUE
    var unavailableForeground: Int = Color.DKGRAY

    var optionItemPadding = 3.toPx()

    var fieldPadding: Int = 4.toPx()
    var fieldsGap: Int = 2.toPx()

    constructor()

    constructor(context: Context?) {
        context?.apply {
            fieldMainTextStyle = StyleConfig(resources.getInteger(R.integer.form_main_text_style), ContextCompat.getColor(this, R.color.form_field_main_text), Typeface.DEFAULT)
            fieldSubTextStyle = StyleConfig(resources.getInteger(R.integer.form_sub_text_style), ContextCompat.getColor(this, R.color.form_field_sub_text), Typeface.DEFAULT)
            // getDimensionPixelSize returns pixel values, so these replace the toPx defaults
            // directly with no further conversion.
            optionItemPadding = resources.getDimensionPixelSize(R.dimen.form_option_item_padding)
            fieldPadding = resources.getDimensionPixelSize(R.dimen.form_field_padding)
            fieldsGap = resources.getDimensionPixelSize(R.dimen.form_fields_gap)

            availableForeground = ContextCompat.getColor(this, R.color.form_field_available)
            unavailableForeground = ContextCompat.getColor(this, R.color.form_field_unavailable)

            fieldBackground = ColorDrawable(ContextCompat.getColor(this, R.color.form_field_background))
            ratingFieldBackground = ColorDrawable(ContextCompat.getColor(this, R.color.form_rating_field_background))

            fieldHintStyleRes = R.style.FormHintTextAppearance

            selectionDropdownBackground = ColorDrawable(ContextCompat.getColor(this, R.color.form_selection_dropdown_background))
            selectionDropdownTitleBackground = ColorDrawable(ContextCompat.getColor(this, R.color.form_selection_dropdown_title_background))

        }
    }
}
