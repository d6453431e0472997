/*
 * Integer status codes for statements. Negative values mark pending, broken and error states.
 */
package com.welrolix.sdkcore.model

object StatementModels {

    const val StatusNone = 99
    const val StatusPending = -1
    const val StatusBroken = -2
    const val StatusSame = 0
    const val StatusError = -3
    const val StatusOk = 1
    const val StatusSent = 2
}
