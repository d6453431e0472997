/*
 * A system statement that carries a list of notification strings. Its default timestamp comes from
 * the synced clock.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

open class NotifiableSystemStatement @JvmOverloads constructor(var notifications: ArrayList<String>,
                                     text: String,
                                     scope: StatementScope = StatementScope.UnknownScope,
                                     timestamp: Long = SystemUtil.syncedCurrentTimeMillis())
    : SystemStatement(text, scope, timestamp)
