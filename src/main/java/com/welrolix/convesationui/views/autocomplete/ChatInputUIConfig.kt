/*
 * Extends the autocomplete UI config with a send-component config, which is either built from a
 * Context or passed in next to an existing base config.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.Context

import com.welrolix.convesationui.structure.providers.SendUIConfig

class ChatInputUIConfig : ChatAutocompleteUIConfig {

    var sendCmpUIConfig: SendUIConfig

    constructor(context: Context) : super(context) {
        sendCmpUIConfig  = SendUIConfig(context)
    }

    constructor(uiConfig: ChatAutocompleteUIConfig, sendUIConfig: SendUIConfig) : super(uiConfig) {
        this.sendCmpUIConfig = sendUIConfig
    }

}
