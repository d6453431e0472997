/*
 * Wraps one non-clickable AppCompatTextView that serves as the typing indicator, built hidden in
 * init and exposed through view. Visibility, text, style, margins, gravity, background and
 * compound drawables all act directly on that one text view. The resource and Drawable setDrawable
 * overloads both funnel into the DrawableConfig version. Showing or hiding also animates the last
 * non-null compound drawable on Lollipop and later.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.animate
import com.welrolix.convesationui.structure.placeDrawable
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.px
import com.welrolix.sdkcore.utils.visibility

class TypingView(context: Context) : TypingUIAdapter {

    private var typingView: AppCompatTextView? = null

    override var positionInChat: Int = PositionInChat.AboveInput

    var drawable: Drawable? = null

    init {
        typingView = AppCompatTextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isClickable = false
            // Default description; setText replaces it only with non-empty text.
            contentDescription = context.getString(R.string.agent_typing_cd)
        }
        // Runs the same path callers use to hide, so the indicator starts disabled.
        enable(false)
    }

    override fun enable(enable: Boolean) {
        typingView?.visibility(enable, View.INVISIBLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animateView(enable)
        }
    }

    private fun animateView(visibility : Boolean) {

        // compoundDrawables holds four slots (left, top, right, bottom); nulls are dropped and the
        // last remaining one is animated, e.g. with left and right set, only the right one
        // animates; with none set, nothing happens.
        typingView?.compoundDrawables?.run {
            this.filterNotNull().takeIf { it.isNotEmpty() }
        }?.let {
            it.last().animate(visibility)
        }

    }

    override fun setTextStyle(styleConfig: StyleConfig) {
        typingView?.setStyleConfig(styleConfig)
    }

    override fun setText(text: String) {
        typingView?.run {
            this.text = text
            (text.takeIf { text.isNotEmpty() })?.apply {
                contentDescription = this
            }
        }
    }

    override fun setDrawable(drawableConfig: DrawableConfig) {
        // A config without a drawable is ignored entirely, so its padding is not applied either.
        drawableConfig.takeIf { it.drawable != null }?.let {
            it.compoundDrawablesPadding?.let {padding ->
                typingView?.compoundDrawablePadding = padding
            }
            it.drawable?.let { drawable ->
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                // A missing location falls back to 0, the same value the Drawable overload passes.
                typingView?.placeDrawable(drawable, it.drawableLocation ?: 0)
            }
        }
    }

    override fun setDrawable(drawable: Drawable?, compoundDrawablePadding: Int) {
        setDrawable(DrawableConfig().apply {
            this.drawable = drawable
            compoundDrawablesPadding = compoundDrawablePadding
            drawableLocation = 0
        })
    }

    override fun setDrawable(drawableRes: Int, compoundDrawablePadding: Int) {
        typingView?.run {
            // ContextCompat.getDrawable can return null, which makes this call a no-op.
            setDrawable(ContextCompat.getDrawable(context, drawableRes), compoundDrawablePadding)
        }
    }

    override fun setMargin(left: Int, top: Int, right: Int, bottom: Int) {
        ((typingView?.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            rightMargin = right.px
            bottomMargin = bottom.px
            leftMargin = left.px
            topMargin = top.px
        })
    }

    override fun gravity(gravity: Int) {
        typingView?.gravity = gravity
    }

    override fun layoutGravity(gravity: Int) {
        typingView?.apply {

            (layoutParams as? FrameLayout.LayoutParams)?.let { layoutParams ->
                layoutParams.gravity = gravity
                // Returns from layoutGravity itself, so LinearLayout params are only tried when
                // these are not FrameLayout params; any other type is ignored.
                return
            }

            ( layoutParams as? LinearLayout.LayoutParams)?.let {  layoutParams ->
                layoutParams.gravity = gravity
            }
        }
    }

    override fun setBackground(background: Drawable?) {
        typingView?.background = background
    }

    override val view: View? get() = typingView
}
