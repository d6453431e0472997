/*
 * Shows a status as text, with an icon drawn as a compound drawable at the start or end of the
 * text. Attributes read at construction, or a style passed to setStatusIconConfig, build a
 * StatusIconConfig. setStatus stores the status code in that config, and updateIconStatus then
 * sizes the matching drawable and attaches it. The setters of enableIcon and enableText clear the
 * icon or the text, and isEnabled is derived from these two switches. onMeasure enlarges the
 * measured size so the icon and padding fit when the parent leaves the size open.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.ElementStatusAdapter

import kotlin.math.max
import kotlin.math.min

class StatusView @JvmOverloads constructor( context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0) :  AppCompatTextView(context, attrs, defStyleAttr), ElementStatusAdapter {

    private var statusIconConfig : StatusIconConfig? = null
    /**
     * START puts the icon in the left slot and any other value puts it in the right slot. This
     * holds both when attaching and when measuring.
     */
    var alignment: Int = Gravity.END

    var enableIcon = true
        set(value) {
            field = value
            // Turning the icon off drops the drawables and their padding. Turning it back on
            // attaches nothing until the next status update.
            if (!value) clearIcon()
        }

    var enableText = true
        set(value) {
            field = value
            if (!value) text = ""
        }

    init {

        if (layoutParams == null) layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        attrs?.apply {  applyAttributes(context, this)
        }

    }

    private fun statusIconConfig(value: StatusIconConfig?) {
        statusIconConfig = value
        // A null config switches the icon off, which also clears any drawable already shown.
        if (value == null) enableIcon = false
    }

    fun applyAttributes(context: Context, attrs: AttributeSet?) {

            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.StatusView,0 ,0)

            try {
                val statusStyle = typedArray.getResourceId(R.styleable.StatusView_chat_status_icon_style,-1)

                // -1 is the default from getResourceId and means no icon style was given. A style
                // that fails is only logged, and the remaining attributes are still read.
                if (statusStyle != -1) {
                    try {
                        setStatusIconConfig(statusStyle)
                    } catch (e: Exception) {
                        Log.w("StatusView", "Status icon style not applied", e)
                    }
                }

                val fontPath = typedArray.getString(R.styleable.StatusView_android_typeface)

                if (fontPath != null) {
                    try {
                        // The typeface value is a file name under the assets fonts folder, for
                        // example x.ttf loads fonts/x.ttf. If loading fails, the current typeface
                        // is kept.
                        typeface = Typeface.createFromAsset(this.context.assets, "fonts/$fontPath")
                    } catch (e: Exception) {
                        Log.w("StatusView", "Font not loaded: $fontPath", e)
                    }
                }

                // A missing value comes back as -1, which is not Gravity.END. So after reading
                // attributes the alignment is START unless END is set explicitly, even though the
                // field starts as END.
                alignment = typedArray.getInt(R.styleable.StatusView_alignment, -1) .let { alignment ->
                    if (alignment == Gravity.END) Gravity.END else Gravity.START
                }

                // These assignments go through the setters, so a false value clears the icon or
                // the text at once.
                enableIcon = typedArray.getBoolean(R.styleable.StatusView_enable_status_icon, true)
                enableText = typedArray.getBoolean(R.styleable.StatusView_enable_status_text, true)

            } catch (e: Exception) {
                Log.w("StatusView", "Attributes not applied", e)
            }
            finally {
                // The array is recycled in finally, so it is released even when reading throws.
                typedArray.recycle()
            }
    }

    override fun setStatusIconConfig(statusIconStyle: Int) {

        Log.v("status", "setStatusIconConfig(): setting from style")

        // Reads the StatusView attributes from the given style resource rather than from the XML
        // attribute set.
        val styledAttributes = context.obtainStyledAttributes(statusIconStyle,  R.styleable.StatusView)

        // A new config replaces any earlier one before reading. The status code resets to
        // StatusOk, and any field missing from the style keeps its default.
        statusIconConfig(StatusIconConfig())

        statusIconConfig?.apply {
            // A failure while reading is swallowed and leaves the config partly filled. The array
            // is recycled either way.
            try {

                iconOk = styledAttributes.setIcon(this@StatusView, R.styleable.StatusView_chat_status_ok)
                iconPending = styledAttributes.setIcon(this@StatusView, R.styleable.StatusView_chat_status_pending)
                iconBroken = styledAttributes.setIcon(this@StatusView, R.styleable.StatusView_chat_status_broken)
                iconError = styledAttributes.setIcon(this@StatusView, R.styleable.StatusView_chat_status_broken)

                margin = styledAttributes.getDimensionPixelSize(R.styleable.StatusView_android_layout_margin, 0)
                height = styledAttributes.getLayoutDimension(R.styleable.StatusView_android_layout_height, ViewGroup.LayoutParams.WRAP_CONTENT)
                width = styledAttributes.getLayoutDimension(R.styleable.StatusView_android_layout_width, ViewGroup.LayoutParams.WRAP_CONTENT)

            } catch (e: Exception){} finally {
                styledAttributes.recycle()
            }
        }
    }


    private fun TypedArray.setIcon(view: StatusView, index: Int): Drawable? {
        // -1 marks a missing resource and gives null, which leaves that icon slot empty.
        val iconId = getResourceId(index, -1)
        return if (iconId != -1)  ContextCompat.getDrawable(view.context, iconId) else null
    }

    override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {
        statusIconConfig(statusIcon)
    }

    /**
     * Attaches the drawable for the current status on the start or end side. If the icon is off or
     * no drawable matches, the existing compound drawables stay as they are.
     */
    private fun updateIconStatus() {

        val icon = if (enableIcon) statusIconConfig?.icon else null

        icon?.apply {

            val startGravity = alignment == Gravity.START

            // A negative size from the config falls back to the intrinsic size, raised to the
            // drawable's minimum. Example: width -2, intrinsicWidth 24 and minimumWidth 0 give 24.
            val width = statusIconConfig?.width?.takeIf { it >= 0 } ?: intrinsicWidth.coerceAtLeast(minimumWidth)
            val height = statusIconConfig?.height?.takeIf { it >= 0 } ?: intrinsicHeight.coerceAtLeast(minimumHeight)

            setBounds(0, 0, width, height)

            // The config margin becomes the gap between the text and the icon.
            statusIconConfig?.margin?.also { margin -> compoundDrawablePadding = margin }

            if (startGravity)
                setCompoundDrawables(this, null, null, null)
            else
                setCompoundDrawables(null, null, this, null)

            // Remeasures at once with the view's current width and height in UNSPECIFIED mode, so
            // onMeasure can grow the size to fit the icon.
            measureMe(this@StatusView.width, this@StatusView.height)

        } ?: Log.v("StatusView", "Icon is null")
    }

    private fun measureMe(width: Int, height: Int, measureMode: Int = MeasureSpec.UNSPECIFIED ) {
        measure(MeasureSpec.makeMeasureSpec(width, measureMode), MeasureSpec.makeMeasureSpec(height, measureMode))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)

        // The size is recomputed below only when at least one axis is UNSPECIFIED or AT_MOST.
        val fixWidth =  widthSpecMode == MeasureSpec.UNSPECIFIED ||  widthSpecMode == MeasureSpec.AT_MOST
        val fixHeight =  heightSpecMode == MeasureSpec.UNSPECIFIED ||  heightSpecMode == MeasureSpec.AT_MOST

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (fixWidth || fixHeight) {

            val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
            val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

            val intrinsics = getStatusCompoundDrawable()?.run {
                // The width counts the icon plus compoundDrawablePadding. With no icon, both
                // values are 0.
                bounds.right - bounds.left + compoundDrawablePadding to bounds.bottom - bounds.top
            } ?: (0 to 0)

            val drawableWidth = intrinsics.first
            val drawableHeight = intrinsics.second

            // Example: AT_MOST width 200, width from super 150, icon 24 plus padding 4 gives 28.
            // With left and right padding of 8 each, max(150, 28) + 16 = 166, and the cap of 200
            // leaves 166.
            val accumulatedWidth = max(measuredWidth, drawableWidth) + paddingRight+paddingLeft
            val accumulatedHeight = max(measuredHeight, drawableHeight ) + paddingBottom + paddingTop

            setMeasuredDimension(if (widthSpecMode == MeasureSpec.AT_MOST) min(accumulatedWidth, parentWidth) else accumulatedWidth ,
                    if (heightSpecMode == MeasureSpec.AT_MOST) min(accumulatedHeight, parentHeight) else accumulatedHeight)
        }

    }

    override fun setStatus(status: Int, statusText: String?) {

        // A null text leaves the current text in place.
        statusText?.apply { text = this }

        // Without a config, the status code is not stored and the icon is not updated.
        statusIconConfig?.apply {

            statusIconConfig?.status = status
            updateIconStatus()

        }
    }

    /**
     * compoundDrawables is ordered left, top, right, bottom, so index 0 or 2 matches the side
     * updateIconStatus used.
     */
    private fun getStatusCompoundDrawable(): Drawable? = if (alignment == Gravity.START) compoundDrawables[0] else compoundDrawables[2]

    override fun enableStatus(enable: Boolean) {
        isEnabled = enable
    }

    /**
     * Disabling clears the text and the icon and hides the view with GONE. Enabling only turns the
     * switches back on and shows the view; the icon returns with the next setStatus.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enableText = enabled
        enableIcon = enabled
        visibility = if (enabled) VISIBLE else GONE
    }

    /**
     * Reports enabled while either switch is on, whatever value super.setEnabled stored.
     */
    override fun isEnabled(): Boolean = enableIcon || enableText

    override fun clear() {

        Log.d("status", "clear()")

        clearIcon()
        // Forces a 0 by 0 measured size after removing the icon. The text is left in place.
        measureMe(0, 0, MeasureSpec.EXACTLY)
    }

    private fun clearIcon() {
        compoundDrawablePadding = 0
        setCompoundDrawables(null, null, null, null)
    }
}
