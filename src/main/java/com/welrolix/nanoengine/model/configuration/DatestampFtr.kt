/*
 * Holds the datestamp display switch, the floating-datestamp switch and an optional format
 * factory, all nullable so that unset values can be told apart. The two switches go into a Parcel
 * as a presence int plus a 1 or 0. The factory follows through writeValue, and CREATOR reads
 * everything in the same order.
 */
package com.welrolix.nanoengine.model.configuration

import android.os.Parcel
import android.os.Parcelable

class DatestampFtr (
    var enabled: Boolean? = null,
    var enableFloatingDatestamp:Boolean? = null,
    var datestampFormatFactory: DatestampFormatFactory? = null
):Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (this.enabled == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (this.enabled == true) 1 else 0)
        }
        if (this.enableFloatingDatestamp == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (this.enableFloatingDatestamp == true) 1 else 0)
        }
        // The factory has no presence flag; writeValue records null itself, and readValue returns
        // null for it.
        out.writeValue(this.datestampFormatFactory)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DatestampFtr> = object : Parcelable.Creator<DatestampFtr> {
            override fun createFromParcel(parcel: Parcel): DatestampFtr {
                // The argument order matches the write order, which the presence-flag pairs depend
                // on.
                return DatestampFtr(
                    enabled = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    enableFloatingDatestamp = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    datestampFormatFactory = parcel.readValue(DatestampFtr::class.java.classLoader) as DatestampFormatFactory?,
                )
            }
            override fun newArray(size: Int): Array<DatestampFtr?> = arrayOfNulls<DatestampFtr?>(size)
        }
    }
}
