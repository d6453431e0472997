/*
 * Creates and styles the uploads strip adapter shown in the chat. A pluggable UploadFactory
 * supplies the raw adapter. The base configuration, fixed at construction, applies the default
 * look, and any custom configure step runs after it.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.views.PositionInChat
import com.welrolix.convesationui.views.UploadsCmpAdapter
import com.welrolix.convesationui.views.UploadsStrip
import com.welrolix.nanoengine.model.configuration.StyleConfig

class UploadsbarCmpUIProvider(context: Context): UIProvider<UploadsbarCmpUIProvider.UploadFactory, UploadsCmpAdapter, Unit>() {

    interface UploadFactory {
        /**
         * The interface default delegates to Default, so an implementation that overrides nothing
         * still gets an UploadsStrip.
         */
        fun create(context: Context): UploadsCmpAdapter = Default().create(context)

        open class Default : UploadFactory {
            override fun create(context: Context): UploadsCmpAdapter = UploadsStrip(context)
        }
    }

    init {
        // Colours are resolved from the constructor's context when the lambda runs. The strip gets
        // 12-point light text, 12 horizontal padding, centred content and a bottom position, and
        // notifications are turned off.
        baseConfig = { provider ->
            provider.setBackground(ColorDrawable(ContextCompat.getColor(context, R.color.system_message_back)))
            provider.setTextStyle(StyleConfig(12,  ContextCompat.getColor(context, R.color.colorTextLight)))
            provider.setPadding(12,0,12,0)
            provider.gravity(Gravity.CENTER)
            provider.layoutGravity(Gravity.BOTTOM)
            provider.positionInChat = PositionInChat.Bottom
            provider.showNotifications = false
            provider
        }
    }

    override var overrideFactory: UploadFactory = UploadFactory.Default()

    /**
     * Each call builds a new adapter; the base styling runs first, then any custom configure step.
     */
    fun create(context: Context): UploadsCmpAdapter = configure(overrideFactory.create(context))
}
