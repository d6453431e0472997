/*
 * Holds a post status code, defaulting to -1, with its timestamp.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

data class StatementPostStatus @JvmOverloads constructor(var status: Int = -1, var timestamp:Long = SystemUtil.syncedCurrentTimeMillis())
