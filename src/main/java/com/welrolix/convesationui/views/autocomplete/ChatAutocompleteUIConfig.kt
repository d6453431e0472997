package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.welrolix.convesationui.R
import com.welrolix.convesationui.structure.providers.SendUIConfig

/**
 * UI config options of the conversation chat's autocomplete.
 */
open class ChatAutocompleteUIConfig : AutocompleteViewUIConfig {

    /**
     * whether to display the upload button
     */
    var showUpload = true

    /**
     * The drawable instance of the upload icon.
     */
    var uploadImage: Drawable? = null

    /**
     * whether to show speech input notification messages.
     */
    var showSpeechSnackNotifications :Boolean = false

    /**
     * The UI configuration of the send entity
     */
    @Deprecated("This config property is a duplication, and will not effect the UI look, therefor should not be used. " +
                "This property will be removed in the next version. Please use `ChatInputUIProvider.sendCmpUIProvider.uiConfig` instead", ReplaceWith(""))
    var sendUIConfig: SendUIConfig

    /**
     * Uses attach_selector as the default upload icon and creates a default SendUIConfig.
     */
    constructor(context: Context) : super(context) {
        uploadImage = ContextCompat.getDrawable(context, R.drawable.attach_selector)
        sendUIConfig = SendUIConfig(context)
    }

    /**
     * Copy constructor. The upload drawable and sendUIConfig are assigned by reference, so the
     * copy shares those instances with the source config. Changing one from either config shows up
     * in both.
     */
    constructor(uiConfig: ChatAutocompleteUIConfig) : super(uiConfig){
        this.uploadImage = uiConfig.uploadImage
        this.showUpload = uiConfig.showUpload
        this.showSpeechSnackNotifications = uiConfig.showSpeechSnackNotifications
        this.sendUIConfig = uiConfig.sendUIConfig
    }
}
