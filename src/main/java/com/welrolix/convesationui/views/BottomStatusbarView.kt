/*
 * Shows a message's status view and timestamp side by side in a RelativeLayout and implements
 * StatusbarAdapter to drive both. Styling has two layers, a default captured from the inflated
 * timestamp view and a caller style laid over it, and changing either re-applies the pair.
 * Alignment picks which child sits to the right of the other, and which side gets the status
 * margin.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.MarginLayoutParamsCompat
import com.welrolix.convesationui.databinding.StatusbarViewBinding
import com.welrolix.convesationui.structure.StatusbarAdapter
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.sdkcore.utils.removeRuleCompat
import com.welrolix.sdkcore.utils.toDateFormat

internal class BottomStatusbarView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attributeSet, defStyleAttr), StatusbarAdapter {

    /**
     * Inflated with this view as root, so the children carry RelativeLayout.LayoutParams, which
     * the later casts rely on.
     */
    var binding: StatusbarViewBinding = StatusbarViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Its setter re-applies the timestamp styling, so a new default shows up even when a caller
     * style is set.
     */
    private var defaultTimestampStyle: TimestampStyle =  TimestampStyle.empty()
        @JvmName("defaultTimestampStyle")
        set(value) {
            field = value
            setTimestampStyle()
        }
    /**
     * Laid over the default; setting it also restyles the status view, using this style over the
     * timestamp default.
     */
    private var timestampStyle: TimestampStyle =  TimestampStyle.empty()
        @JvmName("timestampStyle")
        set(value) {
            field = value
            setTimestampStyle()
            binding.statusbarStatus.setStyleConfig(value, defaultTimestampStyle)
        }

    /**
     * Setting null or the current value skips the relayout; init lays out while this is still
     * null, which is treated like any non-END gravity.
     */
    private var alignment: Int? = null
        set(value) {
            val changed = field != value
            field = value

            value ?: return
            if (!changed) return

            updateStatusAlignment()
        }

    override fun setStatusbarAlignment(alignment: Int) {
        this.alignment = alignment
    }

    override fun clear() {
        binding.statusbarStatus.clear()
    }

    override var time: Long = 0
        set(value) {
            field = value
            // The caller's pattern wins over the default one; with neither, the raw number is
            // shown, so 0 becomes the text 0.
            binding.statusbarTimestamp.text = (timestampStyle.timePattern ?: defaultTimestampStyle.timePattern)
                ?.let { value.toDateFormat(it) }
                        ?: value.toString()
        }

    init {
        if (layoutParams == null) {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // HH:mm plus the inflated view's own size, color and typeface, used wherever callers
        // supply nothing.
        defaultTimestampStyle = TimestampStyle(
            "HH:mm",
            binding.statusbarTimestamp.textSize.toInt(),
                binding.statusbarTimestamp.currentTextColor,
                binding.statusbarTimestamp.typeface
        )

        updateStatusAlignment()
    }

    private fun updateStatusAlignment() {
        val statusParams = binding.statusbarStatus.layoutParams as LayoutParams
        val timestampParam = binding.statusbarTimestamp.layoutParams as LayoutParams

        // timestamp follows the status, unless aligned to END where the status follows the timestamp
        if (alignment == null || alignment != Gravity.END) {
            // Clearing the rule on the other view first keeps the two views from each being
            // RIGHT_OF the other.
            statusParams.removeRuleCompat(RIGHT_OF)
            timestampParam.addRule(RIGHT_OF, binding.statusbarStatus.id)
        } else {
            timestampParam.removeRuleCompat(RIGHT_OF)
            statusParams.addRule(RIGHT_OF, binding.statusbarTimestamp.id)
        }

        binding.statusbarStatus.requestLayout()
    }

    override fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (binding.statusbarStatus.layoutParams as? LayoutParams)?.apply {
            when (alignment) {
                // Under END the status sits right of the timestamp, so only left is used, as a
                // start margin; otherwise only right is used, as an end margin; top and bottom are
                // ignored.
                Gravity.END -> MarginLayoutParamsCompat.setMarginStart(this, left)
                else -> MarginLayoutParamsCompat.setMarginEnd(this, right)
            }
        }
    }

    override fun setStatus(status: Int, statusText: String?) = binding.statusbarStatus.setStatus(status, statusText)

    override fun setStatusTextStyle(textStyle: StyleConfig) {
        binding.statusbarStatus.setStyleConfig(textStyle, defaultTimestampStyle)
    }

    override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {
        // A null config zeroes the status margins and clears the status view.
        statusIcon?.let { binding.statusbarStatus.setStatusIconConfig(it) } ?: kotlin.run {
            setStatusMargins(0,0,0,0)
            binding.statusbarStatus.clear()
        }
    }

    override fun setStatusIconConfig(statusIconStyle: Int) {
        binding.statusbarStatus.setStatusIconConfig(statusIconStyle)
    }

    override fun setDefaultTimestampStyle(defaultTimestampStyle: TimestampStyle) {
        // Empty styles are ignored, keeping the current default.
        defaultTimestampStyle.takeIf { !it.isEmpty() }?.let { this.defaultTimestampStyle = it }
    }

    private fun setTimestampStyle() = binding.statusbarTimestamp.setStyleConfig(timestampStyle, defaultTimestampStyle)

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {
        timestampStyle.takeIf { !it.isEmpty() }?.let { this.timestampStyle = it }
    }

    override fun enableStatusbar(enable: Boolean) {
        visibility = if (enable) View.VISIBLE else View.GONE
    }

    override fun enableStatus(enable: Boolean) {
        binding.statusbarStatus.visibility = if (enable) View.VISIBLE else View.GONE
    }

    override fun enableTimestamp(enable: Boolean) {
        binding.statusbarTimestamp.visibility = if (enable) View.VISIBLE else View.GONE
    }
}
