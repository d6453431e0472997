/*
 * Event asking for a named action, with optional typed details and an optional callback that
 * receives typed results; the companion holds two action names.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.Event

open class ActionRequestEvent<Data : Any, Results : Any> constructor(var action: String, var details:Data? = null, var callback:((Results) -> Unit)? = null) : Event("actionRequest") {
    companion object {
        const val FetchRecordingsRequest = "fetchRecordingsRequest"
        const val FeaturePermissionRequest = "featurePermissionRequest"
    }
}
