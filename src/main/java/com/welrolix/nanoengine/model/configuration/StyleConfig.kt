/*
 * Holds optional text size, color and typeface, with empty() giving an all-null style. Across a
 * Parcel only size and color survive; the typeface slot is written as null, so a copy read back
 * has no font.
 */
package com.welrolix.nanoengine.model.configuration

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable

open class StyleConfig @JvmOverloads constructor(

        var size: Int? = null,
        var color: Int? = null,
        var font: Typeface? = null): Parcelable {

    /**
     * Reads the three values in the order they were written.
     */
    internal constructor(source: Parcel) : this(
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readValue(Typeface::class.java.classLoader) as Typeface?
    )

    companion object {

        @JvmStatic
        fun empty() = StyleConfig(null, null, null)

        @JvmField val CREATOR: Parcelable.Creator<StyleConfig> = object : Parcelable.Creator<StyleConfig> {
            override fun createFromParcel(source: Parcel): StyleConfig {
                return StyleConfig(source)
            }
            override fun newArray(size: Int): Array<StyleConfig?> = arrayOfNulls(size)
        }
    }

    /**
     * Elvis binds tighter than ==, so this is true only when all three values are null.
     */
    fun isEmpty() = size ?: color ?: font == null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(size)
        dest.writeValue(color)
        // Typeface cannot be marshalled; a null placeholder keeps the three-value layout.
        dest.writeValue(null)
    }
    override fun describeContents(): Int {
        return 0
    }
}
