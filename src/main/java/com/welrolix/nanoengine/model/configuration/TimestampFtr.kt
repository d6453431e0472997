/*
 * Holds whether timestamps show and their style, and writes both to a Parcel in the same order the
 * creator reads them back.
 */
package com.welrolix.nanoengine.model.configuration

import android.os.Parcel
import android.os.Parcelable

/**
 * Whether timestamps show (null: not configured) and their style.
 */
class TimestampFtr(
    var enabled: Boolean? = null,
    var style: TimestampStyle = TimestampStyle.empty()
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeValue keeps null apart from false, so "not configured" survives the parcel round
        // trip.
        out.writeValue(enabled)
        out.writeParcelable(style, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimestampFtr> = object : Parcelable.Creator<TimestampFtr> {
            // A missing style reads back as an empty TimestampStyle, so style is never null.
            override fun createFromParcel(parcel: Parcel): TimestampFtr = TimestampFtr(
                parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
                parcel.readParcelable(TimestampStyle::class.java.classLoader) ?: TimestampStyle.empty()
            )

            override fun newArray(size: Int): Array<TimestampFtr?> = arrayOfNulls(size)
        }
    }
}
