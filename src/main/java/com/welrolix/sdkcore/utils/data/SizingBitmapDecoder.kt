package com.welrolix.sdkcore.utils.data

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.welrolix.sdkcore.utils.toPx

class SizingBitmapDecoder: BitmapDecoder {

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image

        var inSampleSize = 1
        val (height: Int, width: Int) = options.run { outHeight to outWidth }

        // Powers of two only; e.g. height 2000 with limit 700 tries 2 (1000), then 4 (500), giving
        // 4.
        if (height >= reqHeight || width >= reqWidth) {

            // Keep doubling the power-of-2 inSampleSize until both the sampled height
            // and width are smaller than the requested height and width.
            do {
                inSampleSize *= 2
            } while (height / inSampleSize >= reqHeight
                    || width / inSampleSize >= reqWidth)
        }

        return inSampleSize
    }

    override fun decode(bitmapData: ByteArray): Bitmap? {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        val metrics = Resources.getSystem().displayMetrics

        // decode relative to the baseline density (160), targeting the screen density
        options.inScreenDensity = metrics.densityDpi
        options.inTargetDensity = metrics.densityDpi
        options.inDensity = 160

        // With inJustDecodeBounds set, this fills only outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size, options)

        // Caps the size at 70% of the screen per axis, e.g. 1080 px wide gives 756.
        val maxWidth = (metrics.widthPixels * .7).toInt()
        val maxHeight = (metrics.heightPixels * .7).toInt()

        // Bounds stay -1 when the data can't be decoded, so only real sizes go through toPx.
        if (options.outWidth > -1)
            options.outWidth = options.outWidth.toPx()
        if ( options.outHeight > -1)
            options.outHeight = options.outHeight.toPx()

        Log.v("dpi", "BitmapDecoder:decode: outWidth to outHeight = ${options.run { outWidth to outHeight }}, maxW to maxH = ${(maxWidth to maxHeight)}")

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)
        Log.d("dpi", "BitmapDecoder:decode: inSampleSize = ${options.inSampleSize}")

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false

        // Returns null if the data is not a decodable image.
        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size, options)
    }
}
