/*
 * Contract each availability provider implements: check availability of an account, optionally per
 * department, and list its available departments.
 */
package com.welrolix.convesationui.structure.controller

import com.welrolix.nanoengine.AccountInfo

interface ChatAvailabilityProvider {
    fun checkAvailability(account: AccountInfo, departmentId: Long = 0, callback: ChatAvailability.Callback)
    fun availableDepartments(account: AccountInfo, callback: ChatAvailability.DepartmentsCallback)
}
