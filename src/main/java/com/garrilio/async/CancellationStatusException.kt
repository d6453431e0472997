/*
 * A cancellation exception that also carries an optional integer status code.
 */
package com.garrilio.async

import java.util.concurrent.CancellationException

class CancellationStatusException(
    val status: Int?,
    msg: String,
) : CancellationException(msg)
