/*
 * Extends the text style with a time pattern. It parcels the pattern first and then the
 * StyleConfig fields, and the creator reads them back in that same order.
 */
package com.welrolix.nanoengine.model.configuration

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable

/**
 * The style of a message's timestamp: its time pattern (such as "HH:mm") besides the text style.
 */
class TimestampStyle @JvmOverloads constructor(
        var timePattern: String? = null,
        size: Int? = null,
        color: Int? = null,
        font: Typeface? = null) : StyleConfig(size, color, font) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(timePattern)
        // The pattern must come before the parent's fields, because createFromParcel reads it
        // first and then lets StyleConfig(source) read the rest.
        super.writeToParcel(dest, flags)
    }

    companion object {

        @JvmStatic
        fun empty() = TimestampStyle()

        @JvmField val CREATOR: Parcelable.Creator<TimestampStyle> = object : Parcelable.Creator<TimestampStyle> {
            override fun createFromParcel(source: Parcel): TimestampStyle {
                val pattern = source.readValue(String::class.java.classLoader) as String?
                return StyleConfig(source).run { TimestampStyle(pattern, size, color, font) }
            }
            override fun newArray(size: Int): Array<TimestampStyle?> = arrayOfNulls(size)
        }
    }
}
