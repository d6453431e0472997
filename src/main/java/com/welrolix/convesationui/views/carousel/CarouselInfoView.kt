/*
 * Implements CarouselInfoContainer as a horizontal LinearLayout that holds an icon child and a
 * text child inflated through a view binding. Each interface call is forwarded to one of those two
 * children. Text, time, timestamp, style and background calls all go to the text child, whose own
 * handling is defined elsewhere.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.welrolix.convesationui.databinding.CarouselInfoViewBinding
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

open class CarouselInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr),
    CarouselInfoContainer {

    private var binding: CarouselInfoViewBinding

    init {
        // Passing this as the parent attaches the inflated children directly to this layout.
        binding = CarouselInfoViewBinding.inflate(LayoutInflater.from(context), this)
        // The default layout params are assigned only when none are present, so params that were
        // already set are kept.
        if (layoutParams == null) layoutParams = CarouselView.ViewsLayoutParams.infoDefaultLayoutParams
        orientation = HORIZONTAL
    }

    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // Margins are applied as this view's own padding, so they inset the children rather than
        // spacing this view from its siblings.
        setPadding(left, top, right, bottom)
    }

    override fun setText(text: Spanned) {
        binding.crInfoText.text = text
    }

    override fun setTime(time: Long) {
        binding.crInfoText.time = time
    }

    override fun enableTimestamp(state: Boolean) {
        binding.crInfoText.enableTimestamp(state)
    }

    override fun setIcon(icon: Drawable?) {
        binding.crInfoIcon.setImageDrawable(icon)
    }

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {
        binding.crInfoText.setTimestampStyle(timestampStyle)
    }

    override fun setTextStyle(styleConfig: StyleConfig) {
        binding.crInfoText.textStyle = styleConfig
    }

    override fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        binding.crInfoText.setDefaultStyle(styleConfig, timestampStyle)
    }

    override fun setIconTextGap(pixelsGap: Int) {
        // Only the text child's left margin is set to the gap; its top, right and bottom margins
        // keep their current values. The cast expects LinearLayout params on the text child.
        val textParams = binding.crInfoText.layoutParams as LayoutParams
        textParams.setMargins(pixelsGap, textParams.topMargin, textParams.rightMargin, textParams.bottomMargin)
    }

    override fun setIconAlignment(alignment: Int) {
        val itemParams = binding.crInfoIcon.layoutParams as LayoutParams
        // Only Gravity.TOP and Gravity.BOTTOM are handled; any other value leaves the icon's
        // gravity as it was.
        when(alignment) {
            Gravity.TOP -> itemParams.gravity = Gravity.TOP
            Gravity.BOTTOM -> itemParams.gravity = Gravity.BOTTOM
        }
    }

    override fun setTextBackground(background: Drawable?) {
        binding.crInfoText.background = background
    }
}
