/*
 * Builds a horizontal strip holding a queue-position label and a cancel label, and keeps both
 * current from "queue_position" notifications. The constructor builds the container and both
 * labels only when a context is given. The notifier fills the position text from an InQueueEvent
 * and shows the cancel label only while the event carries a cancel text. Tapping that label sends
 * a CmpEvent to eventListener, if one is set. The style and drawable setters act on the labels
 * built at construction.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.garrilio.core.InQueueEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.CmpEvent
import com.welrolix.convesationui.structure.placeDrawable
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification

import java.util.ArrayList

class QueueViewImp(context: Context?): StripView<LinearLayout, Unit>(), QueueCmpAdapter {

    private val viewsMargin = 6
    private lateinit var queueText: TextView
    private lateinit var cancelChat: TextView

    init {
        // With a null context the labels are never assigned, so any later call that touches
        // queueText or cancelChat fails on the uninitialized lateinit.
        context?.let {
            stripContainer = LinearLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.HORIZONTAL
                weightSum = 1.0f

                // Both labels come from the same layout with attachToRoot false, so each gets
                // LinearLayout params from this container and the casts below succeed; each is
                // added by addView.
                queueText = LayoutInflater.from(context).inflate(R.layout.queue_strip_text, this, false) as AppCompatTextView
                cancelChat = LayoutInflater.from(context).inflate(R.layout.queue_strip_text, this, false) as AppCompatTextView

                (queueText.layoutParams as? LinearLayout.LayoutParams)?.apply { gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT}
                queueText.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

                addView(queueText)

                (cancelChat.layoutParams as? LinearLayout.LayoutParams)?.apply {
                    // With weightSum 1, this weight gives the cancel label all width left after
                    // the position text, so its right gravity places the text at the far end.
                    weight = 1f
                    setMargins(viewsMargin, 0, 0, 0)
                    gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                }
                cancelChat.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                // Stays hidden until a notification supplies cancel text.
                cancelChat.visibility = View.GONE
                cancelChat.isClickable = true
                cancelChat.setOnClickListener {eventListener?.invoke(CmpEvent("queueBarCmp", "activated"))}
                addView(cancelChat)
            }
        }
    }

    override var positionInChat: Int = PositionInChat.Floating

    override fun setDrawable(drawableConfig: DrawableConfig,) {

        // A config without a drawable is ignored entirely, its padding included.
        drawableConfig.takeIf { it.drawable != null }?.also {
            it.compoundDrawablesPadding?.let { paddings -> queueText.compoundDrawablePadding = paddings }
            // Bounds at the intrinsic size draw the drawable at its natural size; a missing
            // location falls back to 0.
            it.drawable?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }

            queueText.placeDrawable(it.drawable, it.drawableLocation ?: 0)
        }
    }

    override fun setTextStyle(styleConfig: StyleConfig) {
        // One style is applied to both labels so they match.
        queueText.setStyleConfig(styleConfig)
        cancelChat.setStyleConfig(styleConfig)
    }

    override fun gravity(gravity:Int) {
        stripContainer.gravity = gravity
    }

    override fun locateOnTop() {
        layoutGravity(Gravity.TOP)
    }

    // Kept in a field: the dispatcher holds listeners only weakly.
    override val notifier: Notifiable = object : Notifiable {
            override fun notifications(): ArrayList<String> {
                return arrayListOf("queue_position")
            }

            override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
                // The name is checked even though the list above holds only this one.
                if (notification.notification == "queue_position") {
                    (notification.data as? InQueueEvent)?.let {
                        Log.i(TAG, "got position update: position=${it.position}, enableCancel=${it.unavailableFormEnabled}")
                        // The branded label and the position number, as a string, fill the format
                        // resource.
                        queueText.text =  queueText.context.getString(R.string.queue_position_display, it.positionBranded, it.position.toString())

                        // Each update sets visibility again: a cancel text shows the label with
                        // that text, and null hides it.
                        it.cancelWaitBranded?.let { cancel ->
                            cancelChat.text = cancel
                            cancelChat.visibility = View.VISIBLE
                        } ?: run { cancelChat.visibility = View.GONE}
                    }
                }
            }
    }

    companion object {
        const val TAG = "QueuePosition"
    }

}
