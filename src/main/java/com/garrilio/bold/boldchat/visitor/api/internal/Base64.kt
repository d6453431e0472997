package com.garrilio.bold.boldchat.visitor.api.internal

/**
 * The visitor api's Base64, handing on to Android's (flags as android.util.Base64's, 2 = NO_WRAP).
 */
object Base64 {
    @JvmStatic
    fun encodeToString(input: ByteArray, flags: Int): String = android.util.Base64.encodeToString(input, flags)
}
