/*
 * Declares the margin, image, image-click and reset operations of a carousel item; the default
 * bodies do nothing, and setDefaultImage defaults to the placeholder.
 */
package com.welrolix.convesationui.views.carousel

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import com.welrolix.convesationui.R

internal interface CarouselItemViewContainer {

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)

    fun setDefaultImage(@DrawableRes resourceId: Int? = R.drawable.placeholder){}
    fun enableImageClick(setImageClickListener: (()-> Unit)? = null)
    fun setImage(bitmap: Bitmap?){}

    fun clear(){}
}
