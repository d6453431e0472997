/*
 * Shows a chat message's text with a timestamp and status bar, and sizes itself so the bar shares
 * the last text line's row when it fits and goes below the text otherwise. Styles arrive from XML
 * attributes, setStyle and setDefaultStyle, and each style property setter pushes the style paired
 * with its default into the child views. onMeasure measures the text and the bar, works out a
 * desired width from the last line, and picks layoutOrientation. The two apply*Orientation helpers
 * then set the bar's margins and return the height. onLayout compares the stored lastLineWidth
 * with the current last line and may re-measure and re-lay out in the other orientation.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.ChatTextViewBinding
import com.welrolix.convesationui.structure.ElementContentAdapter
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.sdkcore.utils.dp
import com.welrolix.sdkcore.utils.getTypeface
import com.welrolix.sdkcore.utils.toDateFormat
import com.welrolix.sdkcore.utils.px

import kotlin.math.max
import kotlin.math.min

class ChatTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle), ElementContentAdapter {

    /**
     * Read each time text is assigned, so a change only takes effect on the next text assignment.
     */
    override var adaptSelectableText: Boolean = true

    override var text:CharSequence?
        get() = binding.chatText.text
        set(text) {

            // Selectability is applied before the text is set so the new content gets it; clear()
            // turns it off again.
            binding.chatText.setTextIsSelectable(adaptSelectableText)

            binding.chatText.setText(text, TextView.BufferType.SPANNABLE)
            // New text can change the last line's width and so the orientation, hence the layout
            // request.
            resetLayout()
        }

    override var textBackground: Drawable?
        get() = background
        set(value) {
            // Goes to the View background directly; onMeasure reads this drawable's padding when
            // computing widths.
            super.setBackground(value)
        }

    // the value only updates the displayed timestamp, it is not stored
    override var time: Long = 0
        set(newValue) {
            // While the timestamp text is disabled the assigned value is dropped entirely, not
            // deferred.
            if(binding.timestampStatus.enableText){
                // The per-view pattern wins over the default, which init sets to "HH:mm"; if both
                // are null the raw millisecond number is shown.
                val timestampPattern = timestampStyle.timePattern ?: defaultTimestampStyle.timePattern
                binding.timestampStatus.setText(timestampPattern?.let { newValue.toDateFormat(it) } ?: newValue.toString())
                resetLayout()
            }
        }

    /**
     * Horizontal gap used in the beside-the-last-line orientation; zeroed when attributes disable
     * the status bar and restored to 12.px by clear().
     */
    private var timestampMarginLeft: Int = 12.px
    /**
     * Vertical gap used when the bar sits below the text; reset the same way as
     * timestampMarginLeft.
     */
    private var timestampMarginTop: Int = 2.px
    /**
     * Null until the first flexible measure and after clear(); ALIGN_OPPOSITE means the bar shares
     * the last line, ALIGN_NORMAL means it sits below.
     */
    private var layoutOrientation: Layout.Alignment? = null
    /**
     * Last line width recorded in onMeasure; onLayout compares it with the fresh value to detect
     * that the text layout changed in between.
     */
    private var lastLineWidth: Int = 0

    /**
     * The initializer writes the backing field directly, so this setter and its use of binding do
     * not run before init inflates the views.
     */
    private var defaultTimestampStyle = TimestampStyle.empty()
        @JvmName("putDefaultTimestampStyle")
        set(value) {
            field = value
            setTimestampStyle()
        }
    private var timestampStyle = TimestampStyle.empty()
        @JvmName("putTimestampStyle")
        set(value) {
            field = value
            setTimestampStyle()
        }
    /**
     * Each assignment re-applies textStyle over this default on the chat text.
     */
    private var defaultTextStyle = StyleConfig.empty()
        set(value) {
            field = value
            setChatTextStyle()
        }
    var textStyle = StyleConfig.empty()
        set(value) {
            field = value
            setChatTextStyle()
        }


    /**
     * Has no backing field: the enabled flag of timestampStatus is the single source read by
     * onMeasure and onLayout.
     */
    private var statusbarEnabled: Boolean
        get() = binding.timestampStatus.isEnabled
        set(value) {
            binding.timestampStatus.isEnabled = value
        }

    override fun setTextAlignment(alignment: Int) {
        // The Int is used as a Gravity value on the inner text, not as a View text-alignment
        // constant.
        binding.chatText.gravity = alignment
    }
    /**
     * Ignored when the inner text's params are not MarginLayoutParams, and no layout is requested
     * here.
     */
    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (binding.chatText.layoutParams as? MarginLayoutParams)?.setMargins(left, top, right, bottom)
    }
    /**
     * Overrides View.setPadding, so calls on this view pad the inner text; onMeasure still reads
     * the container's own paddingLeft and paddingRight.
     */
    override fun setPadding(l: Int, t: Int, r: Int, b: Int) {
        binding.chatText.setPadding(l, t, r, b)
    }
    override fun setLinkTextColor(color: Int) {
        binding.chatText.setLinkTextColor(color)
    }
    override fun setStatusbarAlignment(alignmentId: Int) {
        binding.timestampStatus.alignment = alignmentId
    }
    /**
     * Toggles only the icon; enableTimestamp toggles the text and enableStatusbar the whole bar.
     */
    override fun enableStatus(enable: Boolean){
        binding.timestampStatus.enableIcon = enable
    }
    override fun enableTimestamp(enable: Boolean){
        binding.timestampStatus.enableText = enable
    }
    override fun enableStatusbar(enable: Boolean) {
        statusbarEnabled = enable
    }
    override fun setStatusTextStyle(textStyle: StyleConfig) {
        // Applied straight to the bar and not stored in timestampStyle, so a later timestampStyle
        // assignment replaces it.
        binding.timestampStatus.setStyleConfig(textStyle, defaultTimestampStyle)
    }
    override fun setStatusIconConfig(statusIconStyle: Int) {
        binding.timestampStatus.setStatusIconConfig(statusIconStyle)
    }

    override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {
        binding.timestampStatus.setStatusIconConfig(statusIcon)
    }

    override fun setStatus(statusIcon: Int, statusText: String?){
        binding.timestampStatus.setStatus(statusIcon, statusText)
    }

    /**
     * Assigned once in init; every setter that touches the children depends on it.
     */
    private lateinit var binding: ChatTextViewBinding

    init {
        // Views created in code get WRAP_CONTENT FrameLayout params, which are MarginLayoutParams
        // as onMeasure expects.
        if (layoutParams == null) {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
        // Inflates the layout with this view as the parent, so the children are attached here.
        binding = ChatTextViewBinding.inflate(LayoutInflater.from(context), this)

        binding.timestampStatus.alignment = Gravity.END

        // Defaults are captured from the freshly inflated views (size in px truncated to Int), and
        // the setter applies them at once.
        defaultTimestampStyle =
                TimestampStyle("HH:mm", binding.timestampStatus.textSize.toInt(),
                        binding.timestampStatus.currentTextColor, binding.timestampStatus.typeface)

        defaultTextStyle = StyleConfig(binding.chatText.textSize.toInt(),
                binding.chatText.currentTextColor,
                binding.chatText.typeface)

        // Attributes come last so they layer on top of the defaults captured above.
        attrs?.let { applyAttributes(context, it) }
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ChatTextView, 0, 0)
        try {

            // Falls back to the bar's current enabled state when the attribute is absent.
            statusbarEnabled =
                    a.getBoolean(R.styleable.ChatTextView_enable_timestamp, statusbarEnabled)

            if (statusbarEnabled) {
                setTimestampConfigs(a, context)

                // -1 marks an absent style resource, so no icon config is applied in that case.
                a.getResourceId(R.styleable.ChatTextView_chat_status_icon_style, -1)
                        .takeIf { it != -1 }?.let {
                            binding.timestampStatus.setStatusIconConfig(it)
                        }
            } else {
                timestampMarginTop = 0
                timestampMarginLeft = 0
            }


            // The message text style is read whether or not the status bar is enabled.
            setAttrsTextStyle(a, context)
        } catch (e: Exception) {
            // failures while reading the attributes are ignored
        } finally {
            // Runs even after a swallowed exception, so the TypedArray is always returned.
            a.recycle()
        }
    }

    private fun setAttrsTextStyle(a: TypedArray, context: Context) {

        val typeface: Typeface? = a.getString(R.styleable.ChatTextView_android_typeface)?.let { fontName ->
            context.getTypeface(fontName)
        }
        // -1 and -666 serve as "attribute absent" markers for the checks below.
        val sizeStatus = a.getDimensionPixelSize(R.styleable.ChatTextView_android_textSize, -1)
        val colorStatus = a.getColor(R.styleable.ChatTextView_android_textColor, -666)

        // A style is built only when at least one attribute was given, so the init defaults are
        // not replaced by an all-empty style.
        if (typeface != null || sizeStatus != -1 || colorStatus != -666) {
            // The size attribute is read in px and converted with getDp before use; an unset size
            // stays -1.
            textStyle = StyleConfig(if (sizeStatus != -1) sizeStatus.dp else -1, colorStatus, typeface)
        }
    }

    private fun setTimestampConfigs(a: TypedArray, context: Context) {
        // Each margin keeps its current value when its attribute is absent.
        timestampMarginTop =
                a.getDimensionPixelSize(R.styleable.ChatTextView_timestamp_margin_top, timestampMarginTop)
        timestampMarginLeft = a.getDimensionPixelSize(
                R.styleable.ChatTextView_timestamp_margin_left, timestampMarginLeft)

        val typeface: Typeface? = a.getString(R.styleable.ChatTextView_timestamp_font)?.let { fontName ->
            context.getTypeface(fontName)
        }
        val sizeStatus = a.getDimensionPixelSize(R.styleable.ChatTextView_timestamp_textSize, -1)
        val colorStatus = a.getColor(R.styleable.ChatTextView_timestamp_textColor, -666)
        val timestampPattern = a.getString(R.styleable.ChatTextView_timestamp_pattern)

        // Same rule as for the text style: any one timestamp attribute creates a timestampStyle,
        // and the missing fields keep their sentinel values.
        if (timestampPattern != null || typeface != null || sizeStatus != -1 || colorStatus != -666) {
            timestampStyle = TimestampStyle(timestampPattern, sizeStatus, colorStatus, typeface)
        }
    }

    override fun setDefaultStyle(defaultTextStyle: StyleConfig, defaultTimestampStyle: TimestampStyle) {
        // Empty styles are skipped, so passing StyleConfig.empty() keeps the current default.
        defaultTextStyle.takeIf { !it.isEmpty() }?.let { this.defaultTextStyle = it }
        defaultTimestampStyle.takeIf { !it.isEmpty() }?.let { this.defaultTimestampStyle = it }
    }

    override fun setStyle(textStyle: StyleConfig, timestampStyle: TimestampStyle) {
        // Same skip rule as setDefaultStyle; a non-empty style reaches the children through the
        // property setter.
        textStyle.takeIf { !it.isEmpty() }?.let { this.textStyle = it }
        timestampStyle.takeIf { !it.isEmpty() }?.let { this.timestampStyle = it }
    }

    private fun setTimestampStyle() {
        binding.timestampStatus.setStyleConfig(timestampStyle, defaultTimestampStyle)
    }

    private fun setChatTextStyle() {
        binding.chatText.setStyleConfig(textStyle, defaultTextStyle)
    }

    /**
     * Resets the view for reuse, but styles and the status bar flag stay as they are.
     */
    override fun clear() {
        binding.chatText.text = ""
        binding.chatText.setTextIsSelectable(false)
        setMovementMethod(null)

        binding.timestampStatus.clear()

        // Restores the constructor values, not margins that came from XML attributes.
        timestampMarginTop = 2.px
        timestampMarginLeft = 12.px

        layoutOrientation = null
        resetLayout()
    }

    private fun resetLayout(){
        (parent as? ViewGroup)?.also { it.requestLayout() } ?: this.also { it.requestLayout() }
    }

    override fun setMovementMethod(movementMethod: MovementMethod?) {
        binding.chatText.movementMethod = movementMethod
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val widthIsFlexible = widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST
        val heightIsFlexible = heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST

        // With both dimensions exact, the plain FrameLayout measure runs and layoutOrientation
        // keeps its previous value.
        if (!widthIsFlexible && !heightIsFlexible) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val bgPadding = Rect()
        background?.getPadding(bgPadding)
        // Falls back to the full width when background padding would leave nothing, e.g. widthSize
        // 20 with 16+16 padding gives -12, so 20 is used.
        val availableWidth = (widthSize - bgPadding.left - bgPadding.right).takeIf { it > 0 } ?: widthSize

        // layout params are expected to be margin params
        layoutParams as MarginLayoutParams

        val chatWidthForMeasure = max(0, availableWidth - (paddingRight + paddingLeft))
        Log.v("chatTextView", "onMeasure - chatWidthForMeasure = $chatWidthForMeasure")

        // An exact parent width becomes AT_MOST for the text, so the text can be narrower than
        // this view.
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(chatWidthForMeasure, if (widthIsFlexible) widthMode else MeasureSpec.AT_MOST)
        val childHeightMeasureSpec = if (heightIsFlexible) MeasureSpec.makeMeasureSpec(heightSize, heightMode) else MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)

        // measuring the text
        binding.chatText.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        Log.v("chatTextView", "onMeasure - binding.chatText measured to [${binding.chatText.measuredWidth}, ${binding.chatText.layout.ellipsizedWidth}]")

        // measuring the timestamp
        if (statusbarEnabled) {
            // The bar gets the same width budget as the text.
            val timestampW = MeasureSpec.makeMeasureSpec(chatWidthForMeasure, if (widthIsFlexible) widthMode else MeasureSpec.AT_MOST)
            val timestampH = MeasureSpec.makeMeasureSpec(heightSize, if (heightIsFlexible) heightMode else MeasureSpec.AT_MOST)
            binding.timestampStatus.measure(timestampW, timestampH)
            Log.v("chatTextView", "onMeasure - timestamp measured to [${binding.timestampStatus.measuredWidth}, ${binding.timestampStatus.measuredHeight}]")
        }

        // Empty text with no bar collapses the view to 0×0; empty text with a bar still gets
        // measured.
        if (binding.chatText.text.isNullOrEmpty() && !statusbarEnabled) {
            setMeasuredDimension(0, 0)
            return
        }

        val lastLineInfo = getLastLineInfo()
        lastLineWidth = lastLineInfo.length.toInt()

        // When the last line is ellipsized, the layout's ellipsized width stands in for the
        // measured text width.
        val ellipsisWidth = if (binding.chatText.layout.getEllipsisCount(lastLineInfo.number) > 0)
            binding.chatText.layout.ellipsizedWidth
        else 0

        val chatMeasuredWidth = max(binding.chatText.measuredWidth, ellipsisWidth)
        Log.v("chatTextView", "onMeasure - chatMeasuredWidth = $chatMeasuredWidth")

        val horizontalPadding = paddingLeft + paddingRight + bgPadding.left + bgPadding.right
        // Example with the bar on: padding 20, text 150, bar 60, margin 12 gives 20+150+60+12 =
        // 242 side by side; an empty last line instead takes max(150, 72).
        var desiredWidth = if (!statusbarEnabled) horizontalPadding + chatMeasuredWidth else
            horizontalPadding + if (chatMeasuredWidth > 0 && lastLineInfo.isEmpty)
                        max(chatMeasuredWidth, binding.timestampStatus.measuredWidth + timestampMarginLeft) else
                            binding.timestampStatus.measuredWidth + chatMeasuredWidth + timestampMarginLeft

        // Clamp the width according to the width mode
        widthSize = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> min(widthSize, desiredWidth)
            MeasureSpec.UNSPECIFIED -> desiredWidth
            else -> min(widthSize, desiredWidth)
        }

        // When the width is too narrow, only the last line's width is counted

        if (widthSize < desiredWidth && lastLineWidth > 0) {
            desiredWidth = desiredWidth - chatMeasuredWidth + lastLineWidth
        }

        // Without a status bar the orientation is always ALIGN_OPPOSITE.
        layoutOrientation = if (statusbarEnabled && widthSize < desiredWidth) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_OPPOSITE
        Log.v("chatTextView", "onMeasure - desiredWidth = $desiredWidth, layoutOrientation = $layoutOrientation")

        val desiredHeight = when (layoutOrientation) {
            Layout.Alignment.ALIGN_NORMAL -> applyNormalOrientation()
            else -> applyOppositeOrientation()
        }

        Log.v("chatTextView", "onMeasure - finalWidth = $widthSize, finalHeight = $desiredHeight")
        // The computed height also becomes the minimum height of the view.
        minimumHeight = desiredHeight
        setMeasuredDimension(widthSize, desiredHeight)
    }

    /**
     * The last row grows to the taller of one text line and the bar, e.g. 3 lines of 40 with a 30
     * px bar: 120-40+40 plus vertical padding.
     */
    private fun applyOppositeOrientation(): Int {
        layoutOrientation = Layout.Alignment.ALIGN_OPPOSITE
        (binding.timestampStatus.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = timestampMarginLeft
            topMargin = 0
        }

        // measure de-facto height
        val maxHeightDesc = max(binding.chatText.lineHeight, binding.timestampStatus.measuredHeight)
        return binding.chatText.measuredHeight - binding.chatText.lineHeight + maxHeightDesc + paddingTop + paddingBottom
    }


    private fun applyNormalOrientation(): Int {
        layoutOrientation = Layout.Alignment.ALIGN_NORMAL
        (binding.timestampStatus.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = 0
            topMargin = timestampMarginTop
        }
        // The bar is stacked under the text, so both heights and the top gap add up; background
        // padding is not included.
        return binding.chatText.measuredHeight + binding.timestampStatus.measuredHeight + timestampMarginTop + paddingTop + paddingBottom
    }

    /**
     * Reads the last line from the text layout, so the text must have been measured first.
     */
    private fun getLastLineInfo(): LastLineInfo {
        val lastLineNumber = binding.chatText.lineCount - 1
        val lineStart = binding.chatText.layout.getLineLeft(lastLineNumber)
        val lineEnd = binding.chatText.layout.getLineRight(lastLineNumber)

        // A right edge at 0 counts as an empty last line; the length is the last line's right edge
        // minus its left edge.
        return LastLineInfo(lastLineNumber, lineEnd == 0f, lineEnd - lineStart)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val lastLineInfo = getLastLineInfo()

        // Runs when the last line's width differs from the one measured or the bounds changed.
        if (lastLineWidth.toFloat() != lastLineInfo.length || changed) {
            Log.v("chatTextView", "[${formatTextForLog()}] onLayout: need re-measure! lastLineWidth=$lastLineWidth, lastLineInfo.length = ${lastLineInfo.length}, changed = $changed")
            var needReMeasure = false
            var height = bottom - top
            val width = right - left

            // Example: measuredWidth 200, bar 60 and margin 12 leave 128 px, so a last line up to
            // 128 px keeps the bar beside it.
            if (lastLineInfo.isEmpty ||
                    lastLineInfo.length <= measuredWidth - binding.timestampStatus.measuredWidth - timestampMarginLeft) {
                if (layoutOrientation != Layout.Alignment.ALIGN_OPPOSITE) {
                    needReMeasure = true
                    height = applyOppositeOrientation()
                }
            } else if (statusbarEnabled && layoutOrientation != Layout.Alignment.ALIGN_NORMAL) {
                needReMeasure = true
                height = applyNormalOrientation()
            }

            // After the exact re-measure, layout() lays out the children through a nested
            // onLayout, so this call returns early.
            if (needReMeasure) {
                Log.v("chatTextView", "onLayout: measure to [$width, $height]")
                measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                layout(left, top, left + width, top + height)
                return
            } else {
                Log.v("chatTextView", "onLayout: same measures [$width, $height]")
            }
        }

        super.onLayout(changed, left, top, right, bottom)
    }

    private fun formatTextForLog(): CharSequence {
        // Caps the logged text at 50 characters.
        return binding.chatText.text.subSequence(0, min(binding.chatText.text.length, 50))
    }

    /**
     * Line index, whether its right edge is 0, and its width in px; the defaults describe a
     * missing line.
     */
    inner class LastLineInfo(val number: Int = -1, val isEmpty: Boolean = true, val length: Float = 0F)

    companion object {
        const val TAG = "ChatTextView"
    }
}
