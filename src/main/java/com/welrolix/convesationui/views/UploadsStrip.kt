/*
 * Keeps a count of files that are still uploading, and can briefly show a fading marquee line when
 * an upload starts, ends or fails. Upload notifications come in through the notifier. Its onNotify
 * adds an entry to the uploads list or removes one, writes a marquee message, and then rewrites
 * the summary count. When an end or failure leaves the list empty, an idle event goes to the event
 * listener. The init block builds the container and the summary view, so a null context leaves
 * uploadsSummary unset, and any later notification, gravity or clear call would throw.
 */
package com.welrolix.convesationui.views

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.garrilio.core.FileUploadInfo
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.CmpEvent
import com.welrolix.convesationui.structure.ProgressNotification
import com.welrolix.convesationui.structure.UploadNotification
import com.welrolix.convesationui.structure.setStyleConfig
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification
import kotlin.properties.Delegates

class UploadsStrip(context: Context?) : StripView<FrameLayout, Unit>(), UploadsCmpAdapter {

    @Suppress("JoinDeclarationAndAssignment")
    private lateinit var uploadsSummary: TextView
    private var marquee: TextView? = null

    /**
     * Holds the uploads that have started and have not yet ended or failed, and its size is the
     * summary count. ArrayList.remove drops only the first equal entry, so a duplicated start
     * leaves one copy behind.
     */
    private val uploads = arrayListOf<FileUploadInfo>()

    override var positionInChat: Int = PositionInChat.Bottom
    override val notifier: Notifiable
        get() = notifiable

    // Lazily inflates the marquee view the first time notifications are enabled
    override var showNotifications: Boolean by Delegates.observable(false){
        // Only a change to true, while no marquee exists yet, inflates one. Turning notifications
        // off and on again reuses the same view, and while the value is false marqueeMsg skips it.
        _,_, newValue ->
        if (newValue && marquee == null){
            // Passing stripContainer as the parent with attachToRoot false gives the view
            // FrameLayout params without attaching it; addView attaches it next.
            marquee = LayoutInflater.from(context).inflate(R.layout.marquee_text, stripContainer, false) as TextView
            marquee!!.visibility = View.INVISIBLE
            stripContainer.addView(marquee)
        }
    }

    private val notifiable = object: Notifiable {
        override fun notifications(): ArrayList<String> {
            // These names must match the when branches in onNotify exactly, or a notification is
            // received but nothing happens.
            return arrayListOf("upload_start", "upload_end",
                    "upload_progress", "upload_failed")
        }

        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {

            Log.d("uploadStrip", "got notification ${notification.notification}")
            // Names that are not listed fall through and do nothing. Each branch casts to the type
            // its name implies, so a mismatched object throws ClassCastException.
            when(notification.notification) {
                "upload_start" -> (notification as UploadNotification).let {
                    uploads.add(it.uploadInfo)
                    marqueeMsg(uploadsSummary.context.getString(R.string.file_uploads_start, it.uploadInfo.name))
                    updateData()
                }

                "upload_end" -> (notification as UploadNotification).let {
                    uploadEnded(it.uploadInfo, R.string.file_uploads_end)
                }

                "upload_progress" -> (notification as ProgressNotification).let {
                    // Progress is only logged, and neither the count nor the marquee changes.
                    Log.i("UploadsString", "got progress info for ${it.uploadInfo.name}: uploaded ${it.progress}%")
                }

                "upload_failed" -> (notification as UploadNotification).let {
                    uploadEnded(it.uploadInfo, R.string.file_uploads_failed)
                }
            }
        }

        // Shared by the end and failure paths, which differ only in the message resource.
        private fun uploadEnded(uploadInfo: FileUploadInfo, @StringRes marqueeRes: Int) {
            uploads.remove(uploadInfo)
            marqueeMsg(uploadsSummary.context.getString(marqueeRes, uploadInfo.name))
            updateData()
            eventListener?.apply {
                // Fires only when the list is empty after the removal. For example, with two
                // uploads started, the first end leaves a size of 1 and sends no event, and the
                // second failure leaves 0 and sends idle.
                if (uploads.size == 0) {
                    invoke(CmpEvent("uploadsCmp","idle"))
                }
            }
        }
    }

    /**
     * Both this method and updateData lock on the UploadsStrip instance, so they cannot overlap.
     */
    @Synchronized
    private fun marqueeMsg(msg: String) {
        marquee?.takeIf { showNotifications }?.let {
            with(it) {
                text = msg
                isSelected = true
                visibility = View.VISIBLE
                // Fades from opaque to fully transparent over 1000 ms. fillAfter keeps the view
                // transparent afterwards even though its visibility stays VISIBLE.
                startAnimation(AlphaAnimation(1.0f, 0.0f).also {
                    it.duration = 1000;
                    it.fillAfter = true
                });
            }
        }
    }

    @Synchronized
    private fun updateData() {
        // With three active uploads, the format string receives 3.
        uploadsSummary.text = uploadsSummary.context.getString(R.string.file_uploads_summary, uploads.size)
    }

    init {
        context?.let {
            with(FrameLayout(it)){
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
                stripContainer = this
                uploadsSummary = TextView(it).apply {
                    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                    textSize = 12.0f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                }

                addView(uploadsSummary)
                // Setting this here runs the observer after uploadsSummary has been added, so the
                // marquee becomes the later child and draws on top of the summary.
                showNotifications = true
            }
        }
    }

    /**
     * The cast holds because init gave uploadsSummary FrameLayout params.
     */
    override fun gravity(gravity: Int) {
        (uploadsSummary.layoutParams as FrameLayout.LayoutParams).gravity = gravity
    }

    /**
     * Does nothing when no marquee has been inflated.
     */
    override fun notificationsGravity(gravity: Int) {
        (marquee?.layoutParams as? FrameLayout.LayoutParams)?.run { this.gravity = gravity }
    }

    override fun notificationsTextStyle(styleConfig: StyleConfig) {
        marquee?.setStyleConfig(styleConfig)
    }

    override fun clear() {
        // Clearing the list here sends no idle event, and the summary becomes blank rather than
        // showing a zero count.
        super<StripView>.clear()
        uploadsSummary.text = ""
        uploads.clear()
    }

}
