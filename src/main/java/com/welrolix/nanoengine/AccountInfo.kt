/*
 * Defines the account contract of session info and an api key, with defaults where validate
 * reports no error and update does nothing.
 */
package com.welrolix.nanoengine

import com.welrolix.nanoengine.model.conversation.SessionInfo
import com.welrolix.sdkcore.utils.NRError

/**
 * A user account to access the bot.
 */
interface AccountInfo {

    val info: SessionInfo

    val apiKey: String

    fun validate(): NRError? {
        return null
    }

    fun update(account: AccountInfo) {}

    /**
     * ERROR level makes any call fail to compile; the body only forwards to update.
     */
    @Deprecated("Method was renamed. Please use only \"update\" method", ReplaceWith("update(account)"), DeprecationLevel.ERROR)
    fun updateInfo(account: AccountInfo) {
        update(account)
    }
}
