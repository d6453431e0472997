/*
 * Supplies rows for a selection list whose position 0 is a prompt showing label, while each later
 * position maps to formField.options shifted by one. getView inflates or rebinds a row, caches its
 * views in an OptionItemHolder kept as the root tag, fills in the text and then applies
 * formConfiguration styling.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldOption
import com.welrolix.convesationui.R
import com.welrolix.convesationui.bold.ui.FormConfiguration
import com.welrolix.convesationui.databinding.FormOptCmpBinding
import com.welrolix.sdkcore.utils.TextTagHandler

class SelectAdapter(private val formField: FormField, private val label: CharSequence, private val formConfiguration: FormConfiguration?, val context: Context): BaseAdapter() {


    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        // Only the prompt row may reuse convertView; each option row gets a null convertView and
        // is freshly inflated, so the prompt's background never carries over into an option row.
        return (if (position == 0) super.getDropDownView(position, convertView, parent).apply {

            // Without a configured title background, the prompt falls back to the incoming_back
            // colour.
            background = formConfiguration?.selectionDropdownTitleBackground
                    ?: ColorDrawable(ContextCompat.getColor(context, R.color.incoming_back))
        }

        else super.getDropDownView(position, null, parent)).apply {

            formConfiguration?.apply {

                setPadding(optionItemPadding, optionItemPadding, optionItemPadding, optionItemPadding)
            }
        }
    }

    /**
     * One extra slot holds the prompt, so three options give a count of 4 and null options give 1.
     */
    override fun getCount(): Int = formField.options?.let { 1 + it.size } ?: 1

    /**
     * Position 0 is the prompt and has no option; position 2 returns options[1].
     */
    override fun getItem(i: Int): FormFieldOption? = if (i == 0) null else formField.options[i - 1]

    override fun getItemId(i: Int):Long = i.toLong()

    override fun getView(i: Int, itemView: View?, parent: ViewGroup): View {

        return (if (itemView == null) FormOptCmpBinding.inflate(
                LayoutInflater.from(context)
        ) else FormOptCmpBinding.bind(itemView)).run {

            (root.tag as? OptionItemHolder ?: OptionItemHolder(optionName, optionAvailableLabel).also {
                root.tag = it
            }).also { holder ->

                val item = getItem(i)

                // The prompt row shows label, and an option with a null name shows an empty
                // string.
                holder.name?.text = if (item == null && i == 0) label else item?.name ?: ""

                holder.availableLabel?.apply {

                    // The availability text appears only for an option with a non-empty
                    // availableLabel when the field has department status visible; the text passes
                    // through TextTagHandler.
                    if (item != null && !item.availableLabel.isNullOrEmpty() && formField.isDepartmentStatusVisible) {

                        visibility = View.VISIBLE

                        text = TextTagHandler.getSpannedHtml(item.availableLabel)

                    } else visibility = View.GONE
                }

                applyConfiguration(holder, item)


            }

            root
        }
    }

    private fun applyConfiguration(optionItemHolder: OptionItemHolder, option: FormFieldOption?) {

        val formConfiguration = this.formConfiguration ?: return

        val main = formConfiguration.fieldMainTextStyle
        val sub = formConfiguration.fieldSubTextStyle

        optionItemHolder.name?.let {

            main.size?.apply{ it.textSize = this.toFloat() }

            main.font?.apply { it.typeface =  this }

            main.color?.apply{ it.setTextColor(this) }
        }

        optionItemHolder.availableLabel?.let {

            sub.size?.apply{ it.textSize = this.toFloat() }

            sub.font?.apply { it.typeface =  this }

            // The prompt row has no option, so its label colour is left as it is; option rows use
            // the available or unavailable foreground.
            if (option != null) {

                val color = if (option.isAvailable) formConfiguration.availableForeground else formConfiguration.unavailableForeground

                it.setTextColor(color)
            }
        }

    }


}
