/*
 * Extends the chat contract with UI wiring: a configuration provider, a listener for chat elements
 * and a delegate. By default, setting the provider returns null, so no loaded configuration is
 * reported.
 */
package com.welrolix.convesationui.structure.handlers

import com.welrolix.convesationui.structure.history.ChatElementListener
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider

interface ChatUIHandler : ChatHandler {
    fun setConfigurationProvider(provider: ConfigurationProvider) : ConfigurationLoaded? = null

    fun setChatElementListener(listener: ChatElementListener?)
    fun setChatDelegate(delegate: ChatDelegate)

}
