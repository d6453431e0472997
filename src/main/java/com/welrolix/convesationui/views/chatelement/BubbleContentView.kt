/*
 * A chat bubble built on ConstraintLayout that places an avatar image beside a bubble container
 * and fills the container with a text element. The text element is either a text view with a
 * bottom status bar inflated from a stub, or a plain chat text, depending on bottomStatusBar. Most
 * text, status and style calls are forwarded to the ElementContentAdapter created during init.
 * Layout calls copy the current constraints into a ConstraintSet, edit the copy and apply it back.
 * contentAlignment holds the last gravity pair; the margin, top/RTL checks and status bar
 * adaptation read it, and the stored status-bar closure runs on each setTime.
 */
package com.welrolix.convesationui.views.chatelement

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.UnifiedBubbleChatTextBinding
import com.welrolix.convesationui.databinding.UnifiedBubbleContentViewBinding
import com.welrolix.convesationui.databinding.UnifiedBubbleTextBinding
import com.welrolix.convesationui.structure.ElementContentAdapter
import com.welrolix.convesationui.structure.StatusbarAdapter
import com.welrolix.convesationui.structure.ConstraintEndCompat
import com.welrolix.convesationui.structure.ConstraintStartCompat
import com.welrolix.convesationui.utils.linkUrlAction
import com.welrolix.convesationui.views.BottomStatusbarView
import com.welrolix.convesationui.views.BottomedStatusbarElementAdapter
import com.welrolix.convesationui.views.StatusIconConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle

/**
 * bottomStatusBar is only read once, in prepareContentAdapter during init, so it fixes the
 * bubble's content type for the life of the view.
 */
open class BubbleContentView @JvmOverloads constructor(context: Context,
                                                       private var bottomStatusBar: Boolean = true,
                                                       attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0
                  ) : ConstraintLayout(context, attrs, defStyleAttr), BubbleContentAdapter {

    /**
     * Assigned in init before inflateBubbleContent, which reads the icon, the bubble container and
     * the details stub from it.
     */
    private var bubbleViewBinding: UnifiedBubbleContentViewBinding

    /**
     * Holds a horizontal|vertical Gravity pair, START|BOTTOM by default; only the four START/END ×
     * TOP/BOTTOM combinations are recognised by the checks below.
     */
    protected var contentAlignment : Int = Gravity.START or Gravity.BOTTOM
        private set

    protected var avatarView: ImageView? = null

    /**
     * Set once during init by prepareContentAdapter; every forwarding method uses a safe call, so
     * calls do nothing while it is null.
     */
    protected var chatTextAdapter: ElementContentAdapter? = null

    override var adaptSelectableText: Boolean
        get() {
            // Reports false when no content adapter exists.
            return chatTextAdapter?.adaptSelectableText ?: false
        }
        set(value) {
            chatTextAdapter?.adaptSelectableText = value
        }

    // Re-aligns the bottom status bar according to the current text width, applied on every time update
    private var adaptStatusToText : (() -> Unit)? = null

    /**
     * The bubble container that holds the text content; background, inner padding and the bubble's
     * constraints all target it.
     */
    protected val bubbleView: ViewGroup
        get() = bubbleViewBinding.ceBubbleBack

    /**
     * Stays null in the plain-text variant, or when the inflated stub is not a
     * BottomStatusbarView; every status-bar constraint branch is then skipped.
     */
    private var bottomStatusbarView: View? = null

    /**
     * -1 until setStatusbarAlignment is called; the adapt closure reads this field when it runs.
     */
    private var statusBarAlignment: Int = -1

    init {

        // Default bubble params are applied only when no layout params exist yet.
        if (layoutParams == null) {
            layoutParams = ViewsLayoutParams.bubbleDefaultLayoutParams
        }

        // Attaches the bubble layout into this view; it must come before inflateBubbleContent,
        // which looks up views from this binding.
        bubbleViewBinding = UnifiedBubbleContentViewBinding.inflate(LayoutInflater.from(context), this)
        inflateBubbleContent()
    }

    /**
     * Builds the status-bar variant from attribute-style arguments by passing true for
     * bottomStatusBar.
     */
    private constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : this(context, true, attrs, defStyleAttr)

    /**
     * Changes the stored alignment without touching constraints, unlike setComponentAlignment.
     */
    protected fun contentAlignment(alignment: Int) {
        contentAlignment = alignment
    }

    /**
     * Runs from init: avatar first, then the content adapter (which also inflates the status bar
     * stub), then the subclass hook. Because it runs during construction, an inflateExtras
     * override executes before the subclass's own fields are initialised.
     */
    protected fun inflateBubbleContent() {

        avatarView = bubbleViewBinding.ceBubbleIcon

        inflateStatusbar()
        inflateExtras()

        requestLayout()
    }

    /**
     * Empty hook for subclasses to add views after the text content exists.
     */
    protected open fun inflateExtras(){}

    private fun inflateStatusbar() {

        chatTextAdapter = prepareContentAdapter()
    }

    /**
     * With bottomStatusBar true, the text layout is attached to bubbleView, the stub is pointed at
     * the bottom status bar layout and inflated, and the text view plus status bar are wrapped in
     * BottomedStatusbarElementAdapter; with false, the chat text view itself is the adapter.
     */
    private fun prepareContentAdapter(): ElementContentAdapter {
        return if (bottomStatusBar) {
            UnifiedBubbleTextBinding.inflate(LayoutInflater.from(context), bubbleView, true)
                .ceBubbleContentTextView.also {
                    // The stub's layout resource has to be set before inflate() for the status bar
                    // layout to be used.
                    bubbleViewBinding.ceBubbleDetailsStub.setLayoutResource(R.layout.unified_bubble_bottom_statusbar)

                    bottomStatusbarView = (bubbleViewBinding.ceBubbleDetailsStub.inflate() as? BottomStatusbarView)
                }
                .let {
                    BottomedStatusbarElementAdapter(it, bottomStatusbarView as StatusbarAdapter)
                }
        } else {
            UnifiedBubbleChatTextBinding.inflate(LayoutInflater.from(context), bubbleView, true)
                .ceBubbleContentChatText
        }
    }

    /**
     * The text is assigned first, then linkUrlAction processes its links using onLinkPress.
     */
    override fun setText(text: Spanned, onLinkPress: ((String) -> Unit)?) {

        chatTextAdapter?.text = text
        val link = text.linkUrlAction(onLinkPress)

        // A positive result installs LinkMovementMethod so link spans react to taps; later calls
        // with no links do not remove it.
        if (link > 0) {
            chatTextAdapter?.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    /**
     * Overrides View.setBackground so the drawable paints only the bubble container, not the whole
     * row.
     */
    override fun setBackground(background: Drawable?) {
        bubbleView.background = background
    }

    /**
     * True only for END|BOTTOM or END|TOP; e.g. START|TOP or any other value gives false.
     */
    protected fun isAlignedRTL() = (contentAlignment == (Gravity.END or Gravity.BOTTOM) || contentAlignment == (Gravity.END or Gravity.TOP))

    protected fun isAlignedTop() = (contentAlignment == (Gravity.END or Gravity.TOP) || contentAlignment == (Gravity.START or Gravity.TOP))

    /**
     * In LTR, left is the outer margin of the avatar and right is the gap applied to the bubble's
     * start; RTL mirrors this, so left=8, right=4 gives avatar end 4 and bubble end 8.
     */
    override fun setAvatarMargins(left: Int, top: Int, right: Int, bottom: Int) {

        avatarView?.also { avatarView ->

            val constraintSet = ConstraintSet()
            // Cloning keeps all existing connections, so only the margins and bottom links set
            // here change.
            constraintSet.clone(this)

            constraintSet.setMargin(avatarView.id, ConstraintSet.BOTTOM, bottom)
            constraintSet.setMargin(avatarView.id, ConstraintSet.TOP, top)

            if (isAlignedRTL()) {

                constraintSet.setMargin(avatarView.id, ConstraintEndCompat, right)
                constraintSet.setMargin(avatarView.id, ConstraintStartCompat, 0)
                constraintSet.setMargin(bubbleView.id, ConstraintEndCompat, left)
                constraintSet.setMargin(bubbleView.id, ConstraintStartCompat, 0)

            } else {

                constraintSet.setMargin(avatarView.id, ConstraintStartCompat, left)
                constraintSet.setMargin(avatarView.id, ConstraintEndCompat, 0)
                constraintSet.setMargin(bubbleView.id, ConstraintStartCompat, right)
                constraintSet.setMargin(bubbleView.id, ConstraintEndCompat, 0)

            }

            // Top alignment ties the bubble's bottom to the avatar's and holds the avatar with
            // barrierIconBottom; bottom alignment swaps these roles.
            if (isAlignedTop()) {

                constraintSet.connect(bubbleView.id, ConstraintSet.BOTTOM, avatarView.id, ConstraintSet.BOTTOM)
                constraintSet.connect(avatarView.id, ConstraintSet.BOTTOM, bubbleViewBinding.barrierIconBottom.id, ConstraintSet.BOTTOM)

            } else {

                constraintSet.connect(avatarView.id, ConstraintSet.BOTTOM, bubbleView.id, ConstraintSet.BOTTOM)
                constraintSet.connect(bubbleView.id, ConstraintSet.BOTTOM, bubbleViewBinding.barrierIconBottom.id, ConstraintSet.BOTTOM)

            }

            constraintSet.applyTo(this)
        }
    }

    /**
     * The field is updated for any value, but constraints only change for the four recognised
     * pairs; any other value re-applies the unchanged clone.
     */
    override fun setComponentAlignment(alignment: Int) {

        contentAlignment = alignment

        val constraintSet = ConstraintSet()
        constraintSet.clone(this)

        when (alignment) {

            Gravity.START or Gravity.BOTTOM -> {
                addLTRAlignment(constraintSet)
                addBottomAlignment(constraintSet)
            }

            Gravity.START or Gravity.TOP -> {
                addLTRAlignment(constraintSet)
                addTopAlignment(constraintSet)
            }

            Gravity.END or Gravity.BOTTOM -> {
                addRTLAlignment(constraintSet)
                addBottomAlignment(constraintSet)
            }

            Gravity.END or Gravity.TOP -> {
                addRTLAlignment(constraintSet)
                addTopAlignment(constraintSet)
            }
        }

        constraintSet.applyTo(this)
    }

    /**
     * Avatar pinned to the parent start with its end cleared; the bubble sits between
     * barrierIconEnd and the parent end with bias 0, so it hugs the avatar, and the status bar
     * starts at the bubble's start.
     */
    private fun addLTRAlignment(constraintSet: ConstraintSet) {

        avatarView?.also { avatarView ->
            constraintSet.connect(avatarView.id, ConstraintStartCompat, ConstraintSet.PARENT_ID, ConstraintStartCompat)
            constraintSet.clear(avatarView.id, ConstraintEndCompat)
            constraintSet.setHorizontalBias(avatarView.id, 0f)
        }

        constraintSet.connect(bubbleView.id, ConstraintStartCompat, bubbleViewBinding.barrierIconEnd.id, ConstraintEndCompat)
        constraintSet.connect(bubbleView.id, ConstraintEndCompat, ConstraintSet.PARENT_ID, ConstraintEndCompat)
        constraintSet.setHorizontalBias(bubbleView.id, 0f)

        bottomStatusbarView?.also { statusbarView ->
            constraintSet.connect(statusbarView.id, ConstraintStartCompat, bubbleView.id, ConstraintStartCompat)
            constraintSet.connect(statusbarView.id, ConstraintEndCompat, ConstraintSet.PARENT_ID, ConstraintEndCompat)
            constraintSet.setHorizontalBias(statusbarView.id, 0f)
        }

    }

    /**
     * Mirror of addLTRAlignment: avatar at parent end, bubble between parent start and
     * barrierIconStart with bias 1, status bar ending at the bubble's end.
     */
    private fun addRTLAlignment(constraintSet: ConstraintSet) {

        avatarView?.also { avatarView ->
            constraintSet.connect(avatarView.id, ConstraintEndCompat, ConstraintSet.PARENT_ID, ConstraintEndCompat)
            constraintSet.clear(avatarView.id, ConstraintStartCompat)
            constraintSet.setHorizontalBias(avatarView.id, 1f)
        }

        constraintSet.connect(bubbleView.id, ConstraintEndCompat, bubbleViewBinding.barrierIconStart.id, ConstraintStartCompat)
        constraintSet.connect(bubbleView.id, ConstraintStartCompat, ConstraintSet.PARENT_ID, ConstraintStartCompat)
        constraintSet.setHorizontalBias(bubbleView.id, 1f)

        bottomStatusbarView?.also { statusbarView ->
            constraintSet.connect(statusbarView.id, ConstraintStartCompat, ConstraintSet.PARENT_ID, ConstraintStartCompat)
            constraintSet.connect(statusbarView.id, ConstraintEndCompat, bubbleView.id, ConstraintEndCompat)
            constraintSet.setHorizontalBias(statusbarView.id, 1f)
        }

    }

    override fun setTextAlignment(hAlignment: Int, vAlignment: Int) {
        // Both gravities are merged with a bitwise or, e.g. START and TOP become START|TOP.
        chatTextAdapter?.setTextAlignment(hAlignment or vAlignment)
    }

    override fun setTextMargins(left: Int, top: Int, right: Int, bottom: Int) {
        chatTextAdapter?.setMargins(left, top, right, bottom)
    }

    override fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) {
        chatTextAdapter?.setPadding(left, top, right, bottom)
    }

    /**
     * Vertical bias 0 pushes avatar and bubble to the top of their constraint span;
     * addBottomAlignment uses 1 for the bottom.
     */
    private fun addTopAlignment(constraintSet: ConstraintSet) {
        avatarView?.also {
            constraintSet.setVerticalBias(it.id, 0f)
        }

        constraintSet.setVerticalBias(bubbleView.id, 0f)
    }

    private fun addBottomAlignment(constraintSet: ConstraintSet) {
        avatarView?.also {
            constraintSet.setVerticalBias(it.id, 1f)
        }

        constraintSet.setVerticalBias(bubbleView.id, 1f)
    }

    /**
     * Forwards alignment to the adapter; setStatusbarAlignment instead moves the status bar view
     * itself.
     */
    override fun setStatusbarComponentsAlignment(alignment: Int) {
        chatTextAdapter?.setStatusbarAlignment(alignment)
    }

    // True when the content is aligned to the opposite side of the requested status bar alignment
    // and the text is not wider than the status bar.
    private fun needsToAdapt(elementAdapter: ElementContentAdapter?, alignment: Int): Boolean {
        // Only the bottomed adapter exposes a text view; any other adapter, or a missing status
        // bar, yields false.
        val bubbleElementAdapter = elementAdapter as? BottomedStatusbarElementAdapter

        return bubbleElementAdapter?.textView?.let { textView ->
            bottomStatusbarView?.let { statusView ->
                statusView.measure(0,0)
                textView.measure(0, 0)
                when (alignment) {
                    Gravity.START -> (contentAlignment and Gravity.END == Gravity.END && textView.measuredWidth <= statusView.measuredWidth)
                    Gravity.END -> (contentAlignment and Gravity.START == Gravity.START && textView.measuredWidth <= statusView.measuredWidth)
                    else -> null
                }
            }
        } ?: false
    }

    /**
     * Without a status bar view only the field is stored; the constraints are built later, on the
     * next setTime, by the closure kept here.
     */
    override fun setStatusbarAlignment(alignment: Int) {

        statusBarAlignment = alignment

        bottomStatusbarView?.let { statusView ->

            adaptStatusToText = {
                val constraintSet = ConstraintSet()
                constraintSet.clone(this)

                when (statusBarAlignment) {
                    // When the short text sits on the opposite side, the START request is flipped
                    // to the end (and END to the start) so the bar stays under the text.
                    Gravity.START -> if (needsToAdapt(chatTextAdapter, statusBarAlignment))
                        alignEnd(constraintSet, statusView, this) else alignStart(constraintSet, statusView, this)
                    Gravity.END -> if (needsToAdapt(chatTextAdapter, statusBarAlignment))
                        alignStart(constraintSet, statusView, this) else alignEnd(constraintSet, statusView, this)
                    // Center links both sides, in start/end and left/right form, to the bubble
                    // with bias 0.5; other values only re-apply the clone.
                    Gravity.CENTER_HORIZONTAL -> {
                        constraintSet.connect(statusView.id, ConstraintStartCompat, bubbleView.id, ConstraintStartCompat)
                        constraintSet.connect(statusView.id, ConstraintSet.LEFT, bubbleView.id, ConstraintSet.LEFT)
                        constraintSet.connect(statusView.id, ConstraintEndCompat, bubbleView.id, ConstraintEndCompat)
                        constraintSet.connect(statusView.id, ConstraintSet.RIGHT, bubbleView.id, ConstraintSet.RIGHT)
                        constraintSet.setHorizontalBias(statusView.id, 0.5f)
                    }
                }

                constraintSet.applyTo(this)
            }
        }
    }

    /**
     * The third parameter is the whole view, and its bubbleView property supplies the anchor id.
     * Both LEFT and START are connected and the opposite sides cleared, so the bar is not
     * stretched between two anchors.
     */
    private fun alignStart(set: ConstraintSet, statusView: View, bubbleView: BubbleContentView) {
        set.connect(statusView.id, ConstraintSet.LEFT, bubbleView.bubbleView.id, ConstraintSet.LEFT)
        set.connect(statusView.id, ConstraintStartCompat, bubbleView.bubbleView.id, ConstraintStartCompat)

        set.clear(statusView.id, ConstraintSet.RIGHT)
        set.clear(statusView.id, ConstraintEndCompat)
    }

    private fun alignEnd(set: ConstraintSet, statusView: View, bubbleView: BubbleContentView) {
        set.connect(statusView.id, ConstraintSet.RIGHT, bubbleView.bubbleView.id, ConstraintSet.RIGHT)
        set.connect(statusView.id, ConstraintEndCompat, bubbleView.bubbleView.id, ConstraintEndCompat)

        set.clear(statusView.id, ConstraintSet.LEFT)
        set.clear(statusView.id, ConstraintStartCompat)
    }

    override fun enableStatusbar(enable: Boolean) {
        chatTextAdapter?.enableStatusbar(enable)
    }

    override fun enableStatusView(enable: Boolean) {
        chatTextAdapter?.enableStatus(enable)
    }

    override fun enableTimestampView(enable: Boolean) {
        chatTextAdapter?.enableTimestamp(enable)
    }

    override fun setStatusViewTextStyle(statusStyle: StyleConfig) {
        chatTextAdapter?.setStatusTextStyle(statusStyle)
    }

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {
        // The timestamp style is passed alongside StyleConfig.empty() as the text style.
        chatTextAdapter?.setStyle(StyleConfig.empty(), timestampStyle)
    }

    override fun setTextStyle(styleConfig: StyleConfig?) {
        // A null style is replaced by StyleConfig.empty().
        chatTextAdapter?.setStyle(styleConfig ?: StyleConfig.empty())
    }

    override fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        chatTextAdapter?.setDefaultStyle(styleConfig, timestampStyle)
    }

    override fun setLinkTextColor(color: Int) {
        chatTextAdapter?.setLinkTextColor(color)
    }

    override fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {
        chatTextAdapter?.setStatusMargins(left, top, right, bottom)
    }

    override fun setStatus(status: Int, statusText: String?) {
        chatTextAdapter?.setStatus(status, statusText)
    }

    override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {
        chatTextAdapter?.setStatusIconConfig(statusIcon)
    }

    override fun setStatusIconConfig(styleIdRes: Int) {
        chatTextAdapter?.setStatusIconConfig(styleIdRes)
    }

    override fun setTime(time: Long) {
        chatTextAdapter?.time = time

        // A new time can change the status bar's width, so the stored alignment closure is re-run;
        // it is null until setStatusbarAlignment ran with a status bar present.
        adaptStatusToText?.invoke()
    }

    override fun setAvatar(avatar: Drawable?) {
        avatarView?.setImageDrawable(avatar)
    }

    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // Margins are applied as padding of this whole view, not as layout params.
        setPadding(left, top, right, bottom)
        requestLayout()
    }

    override fun setBubblePadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Padding inside the bubble container, between its background edge and the text.
        bubbleView.setPadding(left, top, right, bottom)
    }

    override fun clear() {
        // The interface's default clear runs first, then the adapter's; alignment state and the
        // adapt closure are kept.
        super<BubbleContentAdapter>.clear()
        chatTextAdapter?.clear()
    }
}
