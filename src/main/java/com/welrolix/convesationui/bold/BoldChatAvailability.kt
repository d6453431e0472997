/*
 * Checks live chat availability and lists available departments through the BoldChat visitor API.
 * Each listener callback is turned into a ChatAvailability result and handed to the caller's
 * callback on the main thread.
 */
package com.welrolix.convesationui.bold

import com.garrilio.bold.BoldChat
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.DepartmentsResponse
import com.garrilio.core.Department
import com.garrilio.core.LiveSession
import com.garrilio.core.UnavailableReason
import com.garrilio.core.parseErrorCode
import com.welrolix.convesationui.structure.controller.ChatAvailability
import com.welrolix.convesationui.structure.controller.ChatAvailabilityProvider
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.runMain

class BoldChatAvailability : ChatAvailabilityProvider {

    override fun checkAvailability(
        account: AccountInfo,
        departmentId: Long,
        callback: ChatAvailability.Callback
    ) {
        // delivers the result on the main thread
        fun callbackOnMain(
            callback: ChatAvailability.Callback,
            result: ChatAvailability.AvailabilityResult
        ) = runMain {
            callback.onComplete(result)
        }

        // One result object, preset with the API key and department id, is filled in by whichever
        // availability callback fires.
        val result = ChatAvailability.AvailabilityResult(account.apiKey, departmentId)
        // The visitor id is taken from the account's session info.
        BoldChat.ChatAvailability().checkAvailability(result.apiKey, LiveSession.getVisitorId(account.info), result.departmentId, object : ChatAvailabilityListener {
            override fun onChatAvailable() {
                result.isAvailable = true
                callbackOnMain(callback, result)
            }

            // The reason given by the service is kept, and no error is set.
            override fun onChatUnavailable(unavailableReason: UnavailableReason) {
                result.isAvailable = false
                result.reason = unavailableReason
                callbackOnMain(callback, result)
            }

            override fun onChatAvailabilityFailed(failType: Int, message: String?) {
                result.isAvailable = false
                // A failure counts as unavailable with reason Error, and failType becomes an error
                // code, falling back to "Unknown".
                result.reason = UnavailableReason.Error
                result.error = NRError(
                    parseErrorCode(failType, "Unknown"),
                    message
                )
                callbackOnMain(callback, result)
            }
        })
    }

    override fun availableDepartments(
        account: AccountInfo,
        callback: ChatAvailability.DepartmentsCallback
    ) {
        // Departments come back as a list or as an error, each wrapped in a DepartmentsResult on
        // the main thread.
        BoldChat.ChatAvailability().availableDepartments(account.apiKey, object : DepartmentsResponse {
            override fun onResponse(response: List<Department>) {
                runMain {
                    callback.onComplete(
                        ChatAvailability.DepartmentsResult(response)
                    )
                }
            }

            override fun onError(error: NRError) {
                runMain {
                    callback.onComplete(
                        ChatAvailability.DepartmentsResult(error = error)
                    )
                }
            }
        })
    }
}
