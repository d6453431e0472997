/*
 * Shows one ImageView child and sizes itself to that image plus padding. The measured image size
 * is kept in maxWidth and maxHeight, which only ever grow. They start at -1, so the first
 * measurement adopts the image's size. onLayout measures again and centres the image inside the
 * padded area. Selection changes are forwarded to the drawable as a deferred animation, and clicks
 * are ignored while the view is disabled.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.welrolix.accessibility.components.SpeecherView
import com.welrolix.convesationui.structure.animate

open class SpeecherImageView(context: Context, attributes: AttributeSet?):
    SpeecherView(context, attributes) {

    val image = ImageView(context, attributes).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        id = View.NO_ID
        // The image mirrors this view's pressed and selected states but never takes touch or focus
        // itself.
        isDuplicateParentStateEnabled = true
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
    }

    /**
     * Sentinel below any real size; set only by imageMeasure.
     */
    var maxWidth = -1
    var maxHeight = -1

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The parent check keeps the image from being added a second time when the view is
        // detached and attached again.
        if (image.parent == null) this.addView(image)
    }

    fun setImageDrawable(imageDr: Drawable?) {
        // A null drawable skips setting bounds and clears the image.
        imageDr?.setBounds(0,0, imageDr.intrinsicWidth, imageDr.intrinsicHeight)
        image.setImageDrawable(imageDr)
        // The new drawable may have a different intrinsic size, so measure and layout must run
        // again.
        requestLayout()
        invalidate()
    }

    override fun onMeasure(measureSpecWidth: Int, measureSpecHeight: Int) {
        super.onMeasure(measureSpecWidth, measureSpecHeight)
        val (imageMeasuredWidth, imageMeasuredHeight) = imageMeasure(measureSpecWidth, measureSpecHeight)

        this.setMeasuredDimension(
            imageMeasuredWidth + paddingLeft + paddingRight,
            imageMeasuredHeight + paddingTop + paddingBottom)
    }

    private fun imageMeasure(measureSpecWidth: Int, measureSpecHeight: Int): Pair<Int, Int> {
        image.measure(measureSpecWidth, measureSpecHeight)
        // A smaller drawable never shrinks the reported size; for example 120 followed by 80 still
        // yields 120.
        maxWidth = maxWidth.coerceAtLeast(image.measuredWidth)
        maxHeight = maxHeight.coerceAtLeast(image.measuredHeight)

        return Pair(maxWidth, maxHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val (imageMeasuredWidth, imageMeasuredHeight) = imageMeasure(
            MeasureSpec.makeMeasureSpec(r, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(b, MeasureSpec.UNSPECIFIED))

        val halfWidth = (r - l) / 2f
        val halfHeight = (b - t) / 2f

        val halfImageWidth = (imageMeasuredWidth / 2f)
        val halfImageHeight = (imageMeasuredHeight / 2f)

        // Half the padding difference moves the centre into the padded area. With l=0, r=200, an
        // image 80 wide, paddingLeft 20 and paddingRight 10: 100 - 40 + 5 = 65, so the image's
        // centre at 105 matches the centre of the 20..190 content span.
        val hMargins = (paddingLeft - paddingRight) / 2f
        val vMargins = (paddingTop - paddingBottom) / 2f

        val left = halfWidth - halfImageWidth + hMargins
        val top = halfHeight - halfImageHeight + vMargins

        image.layout(left.toInt(), top.toInt(), left.toInt() + imageMeasuredWidth, top.toInt() + imageMeasuredHeight)
    }

    override fun callOnClick(): Boolean {
        return if (isEnabled) {
            super.callOnClick()
        } else false
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        // Posting defers the animation to the image's message queue instead of running it inside
        // setSelected.
        image.post {
            image.drawable.animate(selected)
        }
    }
}
