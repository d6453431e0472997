/*
 * Holds the voice support level and the end-of-speech silence timeout, both optional. The parcel
 * stores the level by its enum name and the timeout as a nullable value.
 */
package com.welrolix.nanoengine.model.configuration

import android.os.Parcel
import android.os.Parcelable

/**
 * Voice support and the silence (in seconds) that ends speech input; null means not configured.
 */
class VoiceSettings @JvmOverloads constructor(
    var voiceSupport: VoiceSupport? = null,
    var endSpeechSilenceTimeout: Long? = null
) : Parcelable, Cloneable {

    /**
     * False when no level is set; otherwise it follows the level, for example true for
     * VoiceToVoice and HandsFree.
     */
    val enableVocToVoc: Boolean
        get() = voiceSupport?.vocToVoc ?: false

    /**
     * A None support level still counts as set, so it is not empty.
     */
    fun isEmpty() = voiceSupport == null && endSpeechSilenceTimeout == null

    public override fun clone(): Any = VoiceSettings(voiceSupport, endSpeechSilenceTimeout)

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(voiceSupport?.name)
        out.writeValue(endSpeechSilenceTimeout)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VoiceSettings> = object : Parcelable.Creator<VoiceSettings> {
            override fun createFromParcel(parcel: Parcel): VoiceSettings = VoiceSettings(
                (parcel.readValue(String::class.java.classLoader) as String?)?.let { VoiceSupport.valueOf(it) },
                parcel.readValue(Long::class.java.classLoader) as Long?
            )

            override fun newArray(size: Int): Array<VoiceSettings?> = arrayOfNulls(size)
        }
    }
}
