/*
 * Base message body whose timestamp and message id default to freshly generated values.
 */
package com.garrilio.async.core

import androidx.annotation.Keep
import com.welrolix.sdkcore.utils.SystemUtil

/**
 * The constructor is protected, so instances come only through subclasses.
 */
@Keep
open class Content protected constructor(
    var text: String? = null,
    val timestamp: Long = SystemUtil.generateTimestamp(),
    var messageId: String? = generateMessageId()) {

    var error: String? = null

    override fun toString(): String {
        return "Content: [text:$text],[timestamp:$timestamp]"
    }
}
