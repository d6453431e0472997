/*
 * Holds feedback feature settings: nullable enabled, instant and timeout values, an optional text
 * and a non-null FeedbackConfiguration. It derives the timed and instant feedback flags that
 * ConversationSettings.isEnabled reports and can log every field. It carries its state across a
 * Parcel, writing the nullable booleans and the timeout as a presence int followed by the value.
 */
package com.welrolix.nanoengine.model.configuration

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.welrolix.nanoengine.FeedbackConfiguration

class FeedbackFtr (
    var enabled: Boolean? = null,
    var instantFeedback: Boolean? = null,
    var timeout: Int? = null,
    var feedbackText: String? = null,
    var feedbackConfig: FeedbackConfiguration = FeedbackConfiguration()
):Parcelable {

    /**
     * Null while enabled is unset; otherwise true only if enabled and instantFeedback is
     * explicitly false. For example, enabled true with instantFeedback null gives false, and
     * enabled false gives false.
     */
    fun isTimedFeedbackEnabled() = enabled?.let { it && instantFeedback == false }

    fun isInstantFeedbackEnabled() = instantFeedback

    @Throws(IllegalAccessException::class)
    fun logFeatureConfigurations() {
        val builder: StringBuilder = StringBuilder().append( "\n############################################\n")
                                                    .append( "\n>>> Feedback feature configurations: <<<\n\n")

        // Lists each field declared on FeedbackFtr as "name = value"; a field that cannot be read
        // raises IllegalAccessException to the caller.
        builder.append(FeedbackFtr::class.java.declaredFields.map{field -> "${field.name} = ${field.get(this)}" }.joinToString("\n"))
        builder.append( "\n\n############################################\n")

        Log.i("feedback", builder.toString())
        feedbackConfig.logFeedbackConfigurations()
    }

    /**
     * The write order is enabled, instantFeedback, timeout, text, config; createFromParcel reads
     * in the same order, so both must change together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (this.enabled == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (this.enabled == true) 1 else 0)
        }
        if (this.instantFeedback == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (this.instantFeedback == true) 1 else 0)
        }
        if (this.timeout == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(this.timeout!!)
        }
        out.writeString(this.feedbackText)
        out.writeParcelable(this.feedbackConfig, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeedbackFtr> = object:Parcelable.Creator<FeedbackFtr> {
            override fun createFromParcel(parcel: Parcel): FeedbackFtr =
                FeedbackFtr(
                    enabled = if (parcel.readInt() == 0) null else parcel.readInt() != 0 ,
                    instantFeedback = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    timeout = if (parcel.readInt() == 0) null else parcel.readInt(),
                    feedbackText = parcel.readString(),
                    feedbackConfig = parcel.readParcelable(FeedbackFtr::class.java.classLoader)!!,
                )

            override fun newArray(size: Int): Array<FeedbackFtr?> = arrayOfNulls(size)

        }
    }
}
