package com.welrolix.nanoengine.model

/**
 * Chat channel subtype with a fixed Chat type and "Chat" name, adding an API key and provider
 * settings.
 */
class ChatChannel: NRChannel() {

    override fun getChannelType() = Channels.Chat

    override fun getChannelTypeName() = "Chat"

    val apiKey: String? = null
    var providerConfig: String? = null
    var chatProvider: String? = null
    var providerName: String? = null
}
