/*
 * Chooses and styles the message input view. The default factory returns SendView for None or
 * SpeechRecognition voice support and ReadoutSendView for any other value.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import com.welrolix.convesationui.views.ReadoutSendView
import com.welrolix.convesationui.views.SendView
import com.welrolix.nanoengine.model.configuration.VoiceSupport

class SendCmpUIProvider(context: Context) : UIProvider<SendCmpUIProvider.SendCmpUIProviderFactory, Unit, Unit>() {

    var uiConfig: SendUIConfig = SendUIConfig(context)

    /**
     * Calls the default choice and then applies this provider's uiConfig as read at call time, so
     * uiConfig must be assigned before create to affect the new view.
     */
    override var overrideFactory: SendCmpUIProviderFactory = object : SendCmpUIProviderFactory {
        override fun create(context: Context, voiceSupport: VoiceSupport): InputControllersHandler =
             super.create(context, voiceSupport).apply { setUIConfig(this@SendCmpUIProvider.uiConfig) }
    }
    interface SendCmpUIProviderFactory {
        open fun create(context: Context, voiceSupport: VoiceSupport): InputControllersHandler {
            return when (voiceSupport) {
                VoiceSupport.None, VoiceSupport.SpeechRecognition -> SendView(context)
                else -> ReadoutSendView(context)
            }
        }
    }

}
