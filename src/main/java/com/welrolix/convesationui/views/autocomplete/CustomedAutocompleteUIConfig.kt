/*
 * Holds the look of an autocomplete input and its suggestion popup: the input's text style and
 * hint color, a pair of popup backgrounds, and a nested config for suggestion rows. Rows are built
 * and filled through a SuggestionFactory, and the default factory inflates a fixed row layout and
 * writes text and style into its TextView. A config is made either from resource defaults through
 * a Context or by copying another config.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.providers.ViewInfo
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.findOptionalIncSelf

open class CustomedAutocompleteUIConfig{

        var suggestionUIConfig: SuggestionUIConfig
        var inputStyleConfig: StyleConfig
        /**
         * First is the rounded-top drawable and second the rounded-bottom one; either may be null
         * because ContextCompat.getDrawable returns a nullable Drawable.
         */
        var popupBackground: Pair<Drawable?, Drawable?>
        var hintColor: Int

        class SuggestionUIConfig (context: Context) {
        companion object{
            private val suggestionView =
                ViewInfo(R.layout.autocomplete_row,
                    R.id.auto_row)

            // Default row layout and the id of its text view
            fun internal_info(): ViewInfo {
                return suggestionView
            }
        }
        /**
         * Rows default to size 14, smaller than the input's 16, in the same input color.
         */
        var rowStyleConfig = StyleConfig(14,
            ContextCompat.getColor(context, R.color.autocomplete_input),
            Typeface.DEFAULT)

        /**
         * Replace this to use a custom row view; create must return an unattached view, and update
         * must write text and style into it.
         */
        var overrideFactory : SuggestionFactory = object: SuggestionFactory {

            override fun create(context: Context, parent: ViewGroup): View {
                // attachToRoot is false so the caller decides when the row is added to the parent.
                return LayoutInflater.from(context).inflate(
                    internal_info().layoutRes, parent,
                    false)
            }

            override fun update(view: View, text: Spannable?, style: StyleConfig?){
                view.findOptionalIncSelf<View>(internal_info().innerActiveViewId)?.let {
                    // If the id resolves to a view that is not a TextView, update changes nothing.
                    if (it is TextView) {
                        it.text = text
                        // A null style leaves the row's current styling as it is.
                        style?.let { style ->
                            it.setStyleConfig(style)
                        }
                    }
                }
            }
        }

         interface SuggestionFactory {
            fun create(context: Context, parent: ViewGroup): View
            fun update(view: View, text: Spannable?, style: StyleConfig?)
        }
    }

    constructor(context: Context){
        suggestionUIConfig = SuggestionUIConfig(context)
        inputStyleConfig =StyleConfig(16, ContextCompat.getColor(context,
            R.color.autocomplete_input), Typeface.DEFAULT)
        popupBackground = ContextCompat.getDrawable(context, R.drawable.autocomplete_rounded_top) to
                ContextCompat.getDrawable(context, R.drawable.autocomplete_rounded_bottom)
        hintColor = ContextCompat.getColor(context, R.color.autocomplete_hint)
    }

    /**
     * Copies references only, so the copy shares its SuggestionUIConfig with the source and
     * changes made through either one show in both.
     */
    constructor(uiConfig: CustomedAutocompleteUIConfig) {
        suggestionUIConfig = uiConfig.suggestionUIConfig
        inputStyleConfig = uiConfig.inputStyleConfig
        popupBackground = uiConfig.popupBackground
        hintColor = uiConfig.hintColor
    }
}
