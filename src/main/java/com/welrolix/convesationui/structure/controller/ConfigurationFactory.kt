/*
 * Picks a ConfigurationSource by the account's runtime type. Bot accounts get a
 * BotConfigurationSource built from the account. Bold and Async accounts each get a new
 * BoldConfigurationSource. Any other account gets an anonymous source that uses only
 * ConfigurationSource's own defaults.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.convesationui.async.AsyncAccount
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.configuration.BotConfigurationSource
import com.welrolix.nanoengine.model.configuration.ConfigurationSource
import com.welrolix.nanoengine.model.configuration.ConfigurationSourceFactory

object ConfigurationFactory: ConfigurationSourceFactory {


    override fun create(account: AccountInfo): ConfigurationSource =
            when (account) {
                is BotAccount -> BotConfigurationSource(account)
                is BoldAccount, is AsyncAccount -> BoldConfigurationSource()
                else -> object : ConfigurationSource{}
            }
}
