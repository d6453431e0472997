/*
 * Defines an open chat statement with defaulted text, scope and timestamp, and logs each instance
 * it creates.
 */
package com.welrolix.sdkcore.model

import android.util.Log
import com.welrolix.sdkcore.utils.SystemUtil

open class SystemStatement @JvmOverloads constructor(text: String = "",
                                                scope: StatementScope = StatementScope.UnknownScope,
                                                timestamp: Long = SystemUtil.generateTimestamp())
    : ChatStatement(text, timestamp, scope) {

    init {
        // this::class resolves at runtime, so subclasses log their own simple name.
        Log.d("removableSystem", "init: type = ${this::class.java.simpleName}, timestamp = ${this.timestamp}")
    }
}
