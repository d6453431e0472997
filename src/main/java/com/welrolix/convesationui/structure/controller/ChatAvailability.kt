/*
 * Static entry points that check chat availability and list departments for an account. Each one
 * asks ChatAvailabilityFactory for a provider matching the account type and forwards the call to
 * it. When the factory returns null, nothing is forwarded and the callback is not invoked.
 */
package com.welrolix.convesationui.structure.controller

import com.garrilio.core.Department
import com.garrilio.core.UnavailableReason
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.Completion
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

class ChatAvailability {

    /**
     * Result of an availability check; departmentId 0 is used when no department is given, and
     * isAvailable starts false with reason and error null until they are set.
     */
    class AvailabilityResult(val apiKey: String, var departmentId: Long = 0, var isAvailable: Boolean = false) {
        var reason: UnavailableReason? = null
        var error: NRError? = null

        override fun toString(): String {
            return "[isAvailable]=$isAvailable, [reason]=$reason, [error]=$error"
        }
    }

    class DepartmentsResult(data: List<Department> = emptyList(), error: NRError? = null
    ): DataStructure<List<Department>>(data, error)

    interface Callback: Completion<AvailabilityResult>
    interface DepartmentsCallback: Completion<DepartmentsResult>

    companion object {

        @JvmStatic
        fun checkAvailability(account: AccountInfo, callback: Callback) {
            checkAvailability(account, 0, callback)
        }

        @JvmStatic
        fun checkAvailability(account: AccountInfo, departmentId: Long = 0, callback: Callback) {
            ChatAvailabilityFactory.create(account)?.checkAvailability(account, departmentId, callback)
        }

        @JvmStatic
        fun availableDepartments(account: AccountInfo, callback: DepartmentsCallback) {
            ChatAvailabilityFactory.create(account).let { provider->
                provider?.availableDepartments(account, callback)
            }
        }
    }
}
