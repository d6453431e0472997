/*
 * Shows and hides a scroll-down button over a list. It fades in when the last visible item moves
 * away from the end of the list, and fades out when the list comes back near the end or the button
 * is tapped. The view's enabled flag holds the shown or hidden state: onScrolled reads it to
 * choose a branch, the hide and show methods flip it before animating, and setVisibility sets
 * alpha, enabled and clickable when an animation ends.
 */
package com.welrolix.convesationui.views

import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import com.welrolix.convesationui.R
import com.welrolix.convesationui.abstractViewsAndListeners.AutoScrollAdapter
import com.welrolix.convesationui.abstractViewsAndListeners.ScrollableView
import com.welrolix.sdkcore.utils.weakRef
import java.lang.ref.WeakReference

class ChatScrollDownView(val view: View, linearLayoutManager: LinearLayoutManager,
                         scrollable: ScrollableView) : AutoScrollAdapter(scrollable) {


    /**
     * Held weakly, so once the layout manager is collected onScrolled gets -1 and returns without
     * touching the button.
     */
    private val layoutManagerRef: WeakReference<LinearLayoutManager> = linearLayoutManager.weakRef()

    private var previousFirstItem = 0

    /**
     * Starts hidden, so the button first appears only after a scroll leaves the last visible item
     * below the range start.
     */
    init {

        view.setOnClickListener{
            onButtonClicked()
            hideScrollDownButton()
        }

        val drawable = R.drawable.scrolldown_icon
        view.setBackgroundResource(drawable)
        setVisibility(View.INVISIBLE)
    }

    override fun onScrolled(scrollableView: View, x: Int, y: Int) {

        val lastVisibleItem = layoutManagerRef.get()?.findLastVisibleItemPosition() ?: -1
        if (lastVisibleItem == -1) {
            return
        }

        val total = layoutManagerRef.get()?.itemCount ?: 0

        // Example: total 50 and delta 3 give 47..50. The range reaches total even though the
        // last position is total - 1.
        val visibleRange = (total - delta)..total

        when {
                // With total 50 and delta 3, a disabled button appears once the last visible
                // position drops to 46, and an enabled one hides once it reaches 47. Each branch
                // checks the enabled flag, so repeated callbacks do not restart the animation.
                view.isEnabled && lastVisibleItem in visibleRange -> {
                        hideScrollDownButton()
                        previousFirstItem = lastVisibleItem
                        }
                !view.isEnabled && lastVisibleItem < visibleRange.first -> {
                        showScrollDownButton()
                        previousFirstItem = lastVisibleItem
                    }

            }
    }

    private fun hideScrollDownButton() {
        Log.v("scroller", "hideScroll")
        // Only an enabled, shown button is animated, and the flag is cleared before the fade, so a
        // second call does nothing.
        val view = if(this.view.isEnabled) this.view else null
        view?.let {
            Log.d("scroller","hideScroll animate, starting alpha: ${it.alpha}")
            it.isEnabled = false
            it.animate()
                .setInterpolator(AccelerateInterpolator())
                .alpha(0.0f).setDuration(200).withEndAction {
                    setVisibility(View.INVISIBLE)
                }
        }
    }

    private fun showScrollDownButton() {
            Log.v("scroller", "showScroll")
        val view =  if(this.view.isEnabled) null else this.view
        view?.let {
            Log.d("scroller","showScroll animate, starting alpha: ${it.alpha}")
            // Enabled at once, but the view stays non-clickable until the end action calls
            // setVisibility, after the 60 ms delay and 250 ms fade.
            it.isEnabled = true
            it.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(1.0f).setStartDelay(60).setDuration(250)
                .withEndAction { setVisibility(View.VISIBLE) }
        }
    }

    override fun setVisibility(state: Int) {
        when(state) {
            View.VISIBLE -> {
                view.alpha = 1f
                view.isEnabled = true
                view.isClickable = true
            }
            else -> {
                view.alpha = 0f
                view.isEnabled = false
                view.isClickable = false
                // Clears accessibility focus so a screen reader is not left on a hidden button.
                view.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null)
            }
        }
    }
    }
