/*
 * Answers availability queries for a bot chat at once and with no network call: every account and
 * department is reported as available, and the department query gets a DepartmentsResult built
 * with no arguments.
 */
package com.welrolix.convesationui.bot

import com.welrolix.convesationui.structure.controller.ChatAvailability
import com.welrolix.convesationui.structure.controller.ChatAvailabilityProvider
import com.welrolix.nanoengine.AccountInfo

class BotChatAvailability : ChatAvailabilityProvider {
    override fun checkAvailability(account: AccountInfo,
                                   departmentId: Long,
                                   callback: ChatAvailability.Callback) {
        // The callback runs before this method returns.
        callback.onComplete(ChatAvailability.AvailabilityResult(account.apiKey, departmentId, true))
    }

    override fun availableDepartments(account: AccountInfo, callback: ChatAvailability.DepartmentsCallback) {
        callback.onComplete(ChatAvailability.DepartmentsResult())
    }
}
