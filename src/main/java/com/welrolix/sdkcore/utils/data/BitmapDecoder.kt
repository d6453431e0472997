/*
 * Contract for turning raw image bytes into a Bitmap, possibly null.
 */
package com.welrolix.sdkcore.utils.data

import android.graphics.Bitmap

interface BitmapDecoder {
    @Throws(OutOfMemoryError::class, Exception::class)
    fun decode(bitmapData: ByteArray): Bitmap?
}
