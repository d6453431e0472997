/*
 * Holds the chat scroller's nullable enabled flag and delta, and carries them across a Parcel.
 * Each field is written as a presence int (0 for null, 1 otherwise) followed by its value, and
 * CREATOR reads them back in the same order.
 */
package com.welrolix.nanoengine.model.configuration

import android.os.Parcel
import android.os.Parcelable

class ChatScrollerFtr (
    var enabled: Boolean? = null,
    var delta: Int? = null,
): Parcelable {
    /**
     * After the presence flag, enabled is stored as 1 or 0; for example, false writes 1 then 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (this.enabled == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (this.enabled == true) 1 else 0)
        }
        if (this.delta == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(this.delta!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatScrollerFtr> = object : Parcelable.Creator<ChatScrollerFtr> {
            override fun createFromParcel(parcel: Parcel): ChatScrollerFtr {
                // Kotlin evaluates arguments left to right, so each presence int is read before
                // its value.
                return ChatScrollerFtr(
                    enabled = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    delta = if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<ChatScrollerFtr?> {
                return arrayOfNulls<ChatScrollerFtr?>(size)
            }
        }
    }
}
