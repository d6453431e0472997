/*
 * Renders one carousel item as a card holding an image, a title and description text container,
 * and an options container, all laid out in one inflated ConstraintLayout. The ItemProperties
 * constructor stores the properties and applies them once, with the info alignment set before the
 * corner rounding that depends on it. setImage, setDefaultImage and enableImageClick fill per-item
 * content, and clear() resets it for reuse. When the parent does not fix the height, onMeasure
 * computes an exact height from the image, the options, the info text and all paddings, using
 * getInfoHeight to spend space reserved for missing options on extra description lines.
 */
package com.welrolix.convesationui.views.carousel

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.CarouselItemViewBinding
import com.welrolix.sdkcore.utils.px
import kotlin.math.ceil

internal class CarouselItemView : CardView,
    CarouselItemViewContainer {

    private var binding: CarouselItemViewBinding
    /**
     * Set only by the ItemProperties constructor; clear() and the non-exact onMeasure path read
     * it, so a view built with another constructor throws on those paths.
     */
    private lateinit var itemProperties: CarouselItemsViewAdapter.ItemProperties

    /**
     * Defaults to 2 (overlay, text at bottom) and is overwritten only by setInfoAlignment; the
     * corner rounding in applyProperties reads it.
     */
    private var infoAlignmentStatus = 2

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle) {

        // FrameLayout.LayoutParams is a MarginLayoutParams, so setMargins can apply margins;
        // setLayoutWidth later replaces the MATCH_PARENT width.
        layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        val inflater = LayoutInflater.from(context)
        binding = CarouselItemViewBinding.inflate(inflater, this)

        setContentPadding(0, 0, 0, 0)
        setPadding(0, 0, 0, 0)
        // Default upper bound on elevation, replaced by itemElevation when one is given.
        maxCardElevation = 30.px.toFloat()
        useCompatPadding = Build.VERSION.SDK_INT >= 21
        preventCornerOverlap = false
    }

    constructor(context: Context, itemProperties: CarouselItemsViewAdapter.ItemProperties) : this(context) {

        this.itemProperties = itemProperties
        applyProperties(itemProperties)
    }

    private fun applyProperties(itemProperties: CarouselItemsViewAdapter.ItemProperties) {

        // Must run before the corner rounding below, because that step branches on the
        // infoAlignmentStatus this call records.
        itemProperties.infoTextAlignment?.let {
            setInfoAlignment(it)
        }

        setInfoTextProperties(itemProperties)

        itemProperties.itemWidth?.let {
            setLayoutWidth(it)
        }

        itemProperties.itemMargin?.let {
            setMargins(it, 0, 0, 0)
        }

        itemProperties.itemRoundedCorners?.let {
            radius = it
            // overlay and 'below image' alignments: round only the image's top corners
            when (infoAlignmentStatus) {
                // Alignments 4 and 5 leave the image corners square; with no alignment given the
                // status stays 2, so top corners are still rounded.
                1, 2, 3 -> {
                    binding.cItemThumb.setCornerRadius(it, it, 0f, 0f)
                }
            }
        }

        itemProperties.itemBackground?.let {

            setCardBackground(it)
        }

        itemProperties.itemElevation?.let {

            cardElevation = it
            // Keeping max equal to current makes both values returned by getCardStylingMeasure the
            // same.
            maxCardElevation = it
        }

        itemProperties.infoTextBackground?.let {
            // A drawable built from the constant state gives each item its own instance; with no
            // constant state the container keeps its background.
            it.constantState?.let { state ->
                binding.cItemTextContainer.background = state.newDrawable()
            }
        }
    }

    private fun setCardBackground(background: Drawable){
        // A plain color goes on the card itself and the inner layout is made transparent so the
        // color shows through the rounded card; other drawables go on the inner layout and leave
        // the card background alone.
        if (background is ColorDrawable){
            setCardBackgroundColor(background.color)
            binding.cItemConstraint.setBackgroundColor(Color.TRANSPARENT)
        } else {
            binding.cItemConstraint.background = background
        }
    }

    /**
     * setLines fixes each text view to exactly this many lines, so the names' "max" is really a
     * fixed height in lines.
     */
    private fun setInfoTextMaxLines(title: Int, subtitle: Int) {

        binding.cItemTitle.setLines(title)
        binding.cItemDescription.setLines(subtitle)
    }

    override fun setDefaultImage(@DrawableRes resourceId: Int?) {

        // A null id clears the image instead of showing a placeholder.
        resourceId?.let {
            binding.cItemThumb.setImageResource(it)
        } ?: kotlin.run {
            binding.cItemThumb.setImageDrawable(null)
        }
    }

    override fun enableImageClick(setImageClickListener: (() -> Unit)?) {

        binding.cItemThumb.apply {
            // The listener is always installed; whether it fires depends on the clickability set
            // below, so passing null disables clicks and focus.
            setOnClickListener {
                setImageClickListener?.invoke()
            }

            isClickable = setImageClickListener != null
            isFocusable = isClickable
        }
    }

    override fun setImage(bitmap: Bitmap?) {

        if (bitmap == null) {
            setDefaultImage(R.drawable.placeholder)
        } else {

            binding.cItemThumb.setImageBitmap(bitmap)
        }
    }

    /**
     * Cloning keeps every constraint from the layout and changes only the connections listed per
     * case; values outside 1 to 5 apply the clone unchanged.
     */
    private fun setInfoAlignment(infoAlignment: Int) {

        infoAlignmentStatus = infoAlignment

        val set = ConstraintSet()
        set.clone(binding.cItemConstraint)

        when (infoAlignment) {
            1, 2 -> {
                // Info overlay case
                set.connect(binding.cItemThumb.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

                // Stretching the text container from the image's top to its bottom overlays it on
                // the image, and gravity then picks top (1) or bottom (2).
                set.connect(binding.cItemTextContainer.id, ConstraintSet.TOP, binding.cItemThumb.id, ConstraintSet.TOP)
                set.connect(binding.cItemTextContainer.id, ConstraintSet.BOTTOM, binding.cItemThumb.id, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemTextContainer.id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)

                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.TOP, binding.cItemThumb.id, ConstraintSet.BOTTOM)
                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemOptionsContainer.id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)

                binding.cItemTextContainer.gravity = if (infoAlignment == 1) Gravity.TOP else Gravity.BOTTOM
            }

            3 -> {
                // Info 'below' image case
                set.connect(binding.cItemThumb.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

                // Dropping the bottom link lets the text container wrap its content directly under
                // the image.
                set.clear(binding.cItemTextContainer.id, ConstraintSet.BOTTOM)
                set.connect(binding.cItemTextContainer.id, ConstraintSet.TOP, binding.cItemThumb.id, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemTextContainer.id, ConstraintLayout.LayoutParams.WRAP_CONTENT)

                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.TOP, binding.cItemTextContainer.id, ConstraintSet.BOTTOM)
                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemOptionsContainer.id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
            }

            4 -> {
                // Info 'above' image case

                set.clear(binding.cItemTextContainer.id, ConstraintSet.BOTTOM)
                // The text sits at the parent top and the image hangs from its bottom, so the
                // image top is not tied to the parent in this case.
                set.connect(binding.cItemTextContainer.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                set.constrainHeight(binding.cItemTextContainer.id, ConstraintLayout.LayoutParams.WRAP_CONTENT)

                set.connect(binding.cItemThumb.id, ConstraintSet.TOP, binding.cItemTextContainer.id, ConstraintSet.BOTTOM)

                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.TOP, binding.cItemThumb.id, ConstraintSet.BOTTOM)
                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemOptionsContainer.id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
            }

            5 -> {
                // options above info case

                set.connect(binding.cItemThumb.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

                // Options wrap directly under the image and the text fills whatever height remains
                // down to the parent bottom.
                set.connect(binding.cItemOptionsContainer.id, ConstraintSet.TOP, binding.cItemThumb.id, ConstraintSet.BOTTOM)
                set.clear(binding.cItemOptionsContainer.id, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemOptionsContainer.id, ConstraintLayout.LayoutParams.WRAP_CONTENT)

                set.connect(binding.cItemTextContainer.id, ConstraintSet.TOP, binding.cItemOptionsContainer.id, ConstraintSet.BOTTOM)
                set.connect(binding.cItemTextContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.constrainHeight(binding.cItemTextContainer.id, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
            }
        }

        set.applyTo(binding.cItemConstraint)
    }

    private fun setInfoTextProperties(itemProperties : CarouselItemsViewAdapter.ItemProperties){

        itemProperties.infoTitleTextSize?.let {
            // Sizes are taken as sp, so they scale with the user's font setting.
            binding.cItemTitle.setTextSize(COMPLEX_UNIT_SP, it)
        }

        itemProperties.infoTextSize?.let {
            binding.cItemDescription.setTextSize(COMPLEX_UNIT_SP, it)
        }

        itemProperties.infoTitleColor?.let {
            binding.cItemTitle.setTextColor(it)
        }

        itemProperties.infoTextColor?.let {
            binding.cItemDescription.setTextColor(it)

        }

        itemProperties.infoTitleFont?.let {
            binding.cItemTitle.typeface = it
        }

        itemProperties.infoFont?.let {
            binding.cItemDescription.typeface = it
        }

        // Applied even when no other text property is set, since both line counts are non-null.
        setInfoTextMaxLines(itemProperties.infoTitleMinLines,
            itemProperties.infoSubTitleMinLines)
    }


    private fun setLayoutWidth(width: Int) {
        layoutParams.width = width
        // image height is 48% of the item width
        binding.cItemThumb.layoutParams.height = width * 48 / 100
    }

    /**
     * Does nothing when the current layout params are not MarginLayoutParams.
     */
    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(left, top, right, bottom)
    }

    override fun clear() {
        tag = null
        // No argument means the interface default, so the placeholder is shown.
        setDefaultImage()
        binding.cItemOptionsContainer.removeAllViews()

        binding.cItemTitle.text = ""
        binding.cItemDescription.text = ""
        // Clearing the expected option count makes onMeasure reserve no space for missing options.
        binding.cItemOptionsContainer.tag = null

        enableImageClick(null)

        // Restores the minimum line counts, undoing any description expansion done by
        // getInfoHeight.
        setInfoTextMaxLines(itemProperties.infoTitleMinLines,
            itemProperties.infoSubTitleMinLines)
    }

    /**
     * Returns elevation + (1 - cos 45°) * radius for the max and current elevation; elevation 10
     * and radius 20 give 10 + 0.2929 * 20 ≈ 15.86.
     */
    fun getCardStylingMeasure(): Pair<Double, Double> {

        val cos45 = Math.cos(Math.toRadians(45.0))
        val addedPixelsByMaxElevation =
            (maxCardElevation + (1 - cos45) * radius).toDouble()
        val addedPixelsByCurrentElevation =
            (cardElevation + (1 - cos45) * radius).toDouble()

        return Pair(addedPixelsByMaxElevation, addedPixelsByCurrentElevation)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var height = heightMeasureSpec

        val heightMode = MeasureSpec.getMode(height)
        val heightSize = MeasureSpec.getSize(height)

        // An EXACTLY height spec skips this block and is passed through unchanged.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {

            // The first measure pass is needed to read the image's measured height.
            super.onMeasure(widthMeasureSpec, height)

            val imgHeight = binding.cItemThumb.measuredHeight

            binding.cItemOptionsContainer.measure(widthMeasureSpec, height)
            binding.cItemTextContainer.measure(widthMeasureSpec, height)

            val optionsHeight = binding.cItemOptionsContainer.let { view ->
                view.measuredHeight - view.paddingBottom - view.paddingTop
            }

            // Height of one option: the options content height divided by the child count (at
            // least 1), but no less than the options background's intrinsic height; 120 px over 3
            // children with a 48 px background gives 48.
            val singleOptionTopPadding = Math.max(optionsHeight / Math.max(binding.cItemOptionsContainer.childCount, 1),
                itemProperties.optionsBackground?.intrinsicHeight ?: 0)

            // The options container tag holds the expected option count; each missing option
            // reserves one option height, so tag 4 with 2 children and 48 px per option reserves
            // 96 px. A missing or non-Int tag reserves nothing.
            val optionsNeededHeight = ((binding.cItemOptionsContainer.tag as? Int)?.minus(binding.cItemOptionsContainer.childCount)
                ?.coerceAtLeast(0) ?: 0) * singleOptionTopPadding

            // The total is made EXACTLY; the options part is at least one option height even when
            // the container is empty.
            height = MeasureSpec.makeMeasureSpec(
                imgHeight + Math.max(optionsHeight, singleOptionTopPadding) +
                        getInfoHeight(optionsNeededHeight,widthMeasureSpec) +
                        binding.cItemConstraint.run { paddingBottom + paddingTop } +
                        paddingBottom + paddingTop + this.contentPaddingBottom + this.contentPaddingTop,
                MeasureSpec.EXACTLY
            )
        }

        super.onMeasure(widthMeasureSpec, height)
    }

    /**
     * For alignments 3 to 5 the text has its own row, so part of the reserved option space is
     * turned into extra description lines and the text container height is added; overlay
     * alignments return the reserve unchanged.
     */
    private fun getInfoHeight(optionsNeededHeight: Int, widthMeasureSpec: Int): Int {
        var shorterOptionsNeededHeight = optionsNeededHeight

        if(itemProperties.infoTextAlignment == 3 ||
            itemProperties.infoTextAlignment == 4 ||
            itemProperties.infoTextAlignment == 5){
            val lineHeight  = (binding.cItemDescription.lineHeight * binding.cItemDescription.lineSpacingMultiplier).toInt()
            if (shorterOptionsNeededHeight > 0 && lineHeight <= shorterOptionsNeededHeight){
                // Example: reserve 96, line height 30 gives 3 available lines; text 700 px wide in
                // a 300 px view needs ceil(2.33) = 3 lines; with 2 minimum lines expand is min(3 -
                // 2 + 1, 3) = 2, lines become 4, and the reserve drops to 96 - 60 = 36.
                val availableLineCount = shorterOptionsNeededHeight / lineHeight
                val neededLineCount = ceil(binding.cItemDescription.paint.measureText(binding.cItemDescription.text
                    .toString()) / binding.cItemDescription.measuredWidth).toInt()
                val expand = (neededLineCount - itemProperties.infoSubTitleMinLines + 1).coerceAtLeast(0).coerceAtMost(
                    availableLineCount)
                binding.cItemDescription.setLines(itemProperties.infoSubTitleMinLines + expand)
                shorterOptionsNeededHeight -= expand * lineHeight
            }
            // Re-measures the container after the line change so its measured height reflects the
            // new description height.
            binding.cItemTextContainer.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                binding.cItemDescription.lineCount * lineHeight,
                View.MeasureSpec.UNSPECIFIED
            ))
            shorterOptionsNeededHeight += binding.cItemTextContainer.measuredHeight
        }
        return shorterOptionsNeededHeight
    }
}
