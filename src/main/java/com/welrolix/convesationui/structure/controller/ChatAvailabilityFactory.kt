/*
 * Picks an availability provider by account type: Bold and bot accounts each get a new provider
 * per call, and any other account yields null.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.convesationui.bold.BoldChatAvailability
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.bot.BotChatAvailability
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.bot.BotAccount

object ChatAvailabilityFactory {

    fun create(account: AccountInfo): ChatAvailabilityProvider? =
        when(account) {
            is BoldAccount -> BoldChatAvailability()
            is BotAccount -> BotChatAvailability()
            else -> null
        }
}
