package com.welrolix.convesationui.structure.handlers

import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.AsyncDataProvider

/**
 * The [AccountInfoProvider] interface defines an asynchronous data provider that allows updating account information.
 * It extends the [AsyncDataProvider] interface, which handles asynchronous requests and responses for data exchange.
 *
 * Implementations of this interface are responsible for providing methods to update account information.
 */
interface AccountInfoProvider : AsyncDataProvider<AccountInfo, AccountInfo> {

    /**
     * Updates the current account information.
     *
     * @param account The new [AccountInfo] object containing the updated account details.
     *
     * Deprecated in favor of the `update()` method, which provides the same functionality.
     *
     * @see update
     */
    @Deprecated(
        message = "Method was renamed. Please use only \"update\" method",
        ReplaceWith("account.update()"),
        level = DeprecationLevel.ERROR
    )
    /**
     * Level ERROR blocks Kotlin calls to this name at compile time. The default body only forwards
     * to update, so implementations need to override just update, and both names behave the same.
     */
    fun updateAccountInfo(account: AccountInfo) = update(account)

    /**
     * Updates the current account information.
     *
     * @param account The new [AccountInfo] object containing the updated account details.
     */
    fun update(account: AccountInfo)
}
