package com.welrolix.convesationui.structure.handlers

import com.welrolix.nanoengine.AccountInfo

/**
 * The `AccountSessionListener` interface provides a callback mechanism for handling updates
 * to the account configuration in a session.
 *
 * Implementations of this interface can respond to configuration changes when they occur,
 * allowing for custom handling or reaction to updates in the account settings.
 *
 * @see AccountInfoProvider for providing access to account information.
 */
interface AccountSessionListener : AccountInfoProvider {

    /**
     * Called when the account configuration is updated.
     *
     * @param account The [AccountInfo] object representing the account.
     * @param updateKey The key of the configuration that has been updated.
     * @param updatedValue The new value assigned to the configuration key.
     *
     * This method provides the new value for the specified configuration key and allows
     * implementations to handle updates accordingly.
     */
    fun onConfigUpdate(account: AccountInfo, updateKey: String, updatedValue: Any?) {}
}
