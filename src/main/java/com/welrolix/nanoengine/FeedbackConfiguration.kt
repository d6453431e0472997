package com.welrolix.nanoengine

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.annotations.SerializedName
import com.welrolix.sdkcore.utils.readSafeString

class FeedbackConfiguration() : Parcelable {

    /**
     * Reads must follow writeToParcel's order: two ints, thirteen strings, then the map.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readInt()
        badFeedbackType = parcel.readInt()
        negativeButtonText = parcel.readSafeString()
        positiveButtonText = parcel.readSafeString()
        customiseText = parcel.readSafeString()
        instantFeedbackProvideFeedbackButtonText = parcel.readSafeString()
        instantFeedbackTextualFeedbackRequestText = parcel.readSafeString()
        instantFeedbackIrrelevantButtonText = parcel.readSafeString()
        instantFeedbackInaccurateButtonText = parcel.readSafeString()
        instantFeedbackGeneralReplyText = parcel.readSafeString()
        instantFeedbackNegativeFeedbackReplyText = parcel.readSafeString()
        negativeFeedbackQuestion = parcel.readSafeString()
        disclaimerText = parcel.readSafeString()
        feedbackBoxTextHint = parcel.readSafeString()
        submitNegativeButtonText = parcel.readSafeString()
        // readMap fills the existing map in place, bypassing the dictionary setter, so
        // fillDefaults does not run over the texts read above.
        parcel.readMap(dictionary, String::class.java.classLoader)
    }

    /**
     * Defines the feedback UI display type. can be icons or texts
     */
    @SerializedName("feedbackType")
    @FeedbackUse("Defines the feedback UI display type. can be icons or texts")
    var type: Int = TextualFeedback

    /**
     * In textual typed feedback, the label content before buttons
     */
    @SerializedName("feedbackCustomiseText")
    @FeedbackUse("In textual typed feedback, the label content before buttons")
    var customiseText = ""
        internal set

    /**
     * In textual typed feedback, the positive feedback text
     */
    @SerializedName("feedbackPositiveButtonText")
    @FeedbackUse("In textual typed feedback, the positive feedback text")
    var positiveButtonText = ""
        internal set

    /**
     * In textual typed feedback, the negative feedback text
     */
    @SerializedName("feedbackNegativeButtonText")
    @FeedbackUse("In textual typed feedback, the negative feedback text")
    var negativeButtonText = ""
        internal set

    /**
     * Displayed as bubbled text once bad feedback is selected.
     */
    @FeedbackUse("Displayed as bubbled text once bad feedback is selected.")
    var negativeFeedbackQuestion = ""

    /**
     * Multiple choice search problem
     */
    @SerializedName("instantFeedbackInaccurateButtonText")
    @FeedbackUse("Multiple choice search problem")
    var instantFeedbackInaccurateButtonText = ""
        internal set

    /**
     * Multiple choice problem with answer. will lead to the open text feedback.
     */
    @SerializedName("instantFeedbackIrrelevantButtonText")
    @FeedbackUse("Multiple choice problem with answer. will lead to the open text feedback.")
    var instantFeedbackIrrelevantButtonText = ""
        internal set

    /**
     * will be displayed in an incoming bubble after user sent a feedback
     */
    @SerializedName("instantFeedbackGeneralReplyText")
    @FeedbackUse("will be displayed in an incoming bubble after user sent a feedback")
    var instantFeedbackGeneralReplyText = ""
        internal set

    /**
     * will be displayed in an incoming bubble after user selected to give open text
     */
    @SerializedName("instantFeedbackNegativeFeedbackReplyText")
    @FeedbackUse("will be displayed in an incoming bubble after user selected to give open text")
    var instantFeedbackNegativeFeedbackReplyText = ""
        internal set

    /**
     * will be displayed in an incoming bubble after negative feedback - irrelevant answer had been chosen
     */
    @SerializedName("instantFeedbackTextualFeedbackRequestText")
    @FeedbackUse("will be displayed in an incoming bubble after negative feedback - irrelevant answer had been chosen")
    var instantFeedbackTextualFeedbackRequestText = ""
        internal set

    /**
     * will be displayed as a quick option when irrelevant after negative feedback - irrelevant answer had been chosen
     */
    @SerializedName("instantFeedbackProvideFeedbackButtonText")
    @FeedbackUse("will be displayed as a quick option when irrelevant after negative feedback - irrelevant answer had been chosen")
    var instantFeedbackProvideFeedbackButtonText = ""
        internal set

    /**
     * Not annotated with FeedbackUse, like the two fields below.
     */
    @SerializedName("feedbackDisclaimerText")
    var disclaimerText = ""
        internal set

    @SerializedName("feedbackBoxText")
    var feedbackBoxTextHint = ""
        internal set

    @SerializedName("feedbackBottomText")
    var submitNegativeButtonText = ""
        internal set

    /**
     * Defines the type of the bad feedback. Currently there is only one type support
     */
    @SerializedName("feedbackDialogType")
    @FeedbackUse("Defines the type of the bad feedback. Currently there is only one type support")
    var badFeedbackType = DIALOG_TYPE_TEXT_AND_MULTIPLE

    /**
     * Takes up the feedback dictionary to be used as fallback in case the configuration was returned as an empty string by the server.
     */
    @FeedbackUse("some default texts are taken from this property")
    var dictionary = mutableMapOf<String, String>()
        set(value) {
            field = value
            // Runs on every reassignment, never on in-place map changes.
            fillDefaults(value)
        }

    private fun fillDefaults(dictionary: Map<String, String>) {

        // Only empty texts are filled, so server-provided values win. A missing key leaves "".
        if (instantFeedbackProvideFeedbackButtonText.isEmpty()) instantFeedbackProvideFeedbackButtonText=dictionary["actionButton"] ?: ""
        if (instantFeedbackIrrelevantButtonText.isEmpty()) instantFeedbackIrrelevantButtonText=dictionary["missingOrIncorrectInfo"] ?: ""
        if (instantFeedbackInaccurateButtonText.isEmpty())instantFeedbackInaccurateButtonText=dictionary["incorrectSearchResult"] ?: ""
        if (instantFeedbackGeneralReplyText.isEmpty()) instantFeedbackGeneralReplyText=dictionary["received"] ?: ""
        if (instantFeedbackNegativeFeedbackReplyText.isEmpty()) instantFeedbackNegativeFeedbackReplyText=dictionary["actionPrompt"] ?: ""

        // Always overwritten, becoming "" when dialogTitle is absent.
        negativeFeedbackQuestion = dictionary["dialogTitle"] ?: ""
    }

    /**
     * Named CREATOR so the platform finds the static Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<FeedbackConfiguration> {

        const val NotAllowed = "Feedback is not allowed"
        const val DIALOG_TYPE_UNKNOWN = -1

        const val DIALOG_TYPE_MULTIPLE_CHOICE = 1

        const val DIALOG_TYPE_OPEN_TEXT = 2

        /**
         * Default for badFeedbackType.
         */
        const val DIALOG_TYPE_TEXT_AND_MULTIPLE = 0

        /**
         * Defines the feedback type. can be iconic or textual.
         */
        const val IconicFeedback = 0
        /**
         * Default for type.
         */
        const val TextualFeedback = 1

        @Retention(AnnotationRetention.SOURCE)
        annotation class FeedbackDialogType

        override fun createFromParcel(parcel: Parcel): FeedbackConfiguration {
            return FeedbackConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<FeedbackConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only the irrelevant option carries a follow-up prompt and option. The reason strings tag which
     * problem was chosen.
     */
    fun getNegativeOptions(): Array<NegativeOptionAction> = arrayOf(
        NegativeOptionAction(instantFeedbackInaccurateButtonText, "wrongContent"),
        NegativeOptionAction(instantFeedbackIrrelevantButtonText, "wrongAnswer", instantFeedbackTextualFeedbackRequestText, instantFeedbackProvideFeedbackButtonText)
    )

    @Throws(IllegalAccessException::class)
    fun logFeedbackConfigurations() {

        Log.i("feedback", "\n############################################\n"+
                "\n>>> Feedback configurations texts: <<<\n\n"+
                javaClass.declaredFields.filter { f -> f.isAnnotationPresent(FeedbackUse::class.java)
                }.map { field ->
                    val feedbackUseAnn = field.getAnnotation(FeedbackUse::class.java)

                    // The filter above guarantees the annotation, so this never yields null.
                    feedbackUseAnn?.let { "${field.name} = ${field.get(this)}\n\t(desc= ${it.description})" }

                }.joinToString("\n\n")+"\n\n"+
                "############################################\n"+
                "\n>>> Negative feedback options: <<<\n\n"+
                getNegativeOptions().map{option -> "text = ${option.text}, actionPrompt = ${option.actionPrompt}, actionOption = ${option.actionOption}"}+
                "\n\n############################################\n")
    }

    class NegativeOptionAction(var text:String, var reason: String, var actionPrompt: String? =null, var actionOption:String? =null)

    /**
     * Reflective field reads and writes may throw IllegalAccessException.
     */
    @Throws(IllegalAccessException::class)
    fun applyOther(feedbackConfig: FeedbackConfiguration) {

        /**
         * A fresh instance supplies the defaults to compare against.
         */
        val tmpOtherObject = FeedbackConfiguration()

        /**
         * Only String and int fields are copied. The dictionary is handled separately below.
         */
        feedbackConfig.javaClass.declaredFields.filter { field ->
            field.type == String::class.java || field.type == Int::class.javaPrimitiveType
        }.forEach { field ->
            val other = field.get(feedbackConfig)
            val tmpValue = field.get(tmpOtherObject)

            // Values equal to the defaults never overwrite. For example, other.type = 1 (the
            // TextualFeedback default) leaves this.type at 0.
            if (other != tmpValue) {
                // Sets the backing field directly, skipping property setters.
                field.set(this, other)
            }
        }

        /**
         * Merged only into an empty dictionary. putAll mutates rather than assigns, so
         * fillDefaults is not triggered.
         */
        if (this.dictionary.isEmpty() && feedbackConfig.dictionary.isNotEmpty()) {
            this.dictionary.putAll(feedbackConfig.dictionary)
        }
    }

    /**
     * Order must match the Parcel constructor exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(badFeedbackType)
        parcel.writeString(negativeButtonText)
        parcel.writeString(positiveButtonText)
        parcel.writeString(customiseText)
        parcel.writeString(instantFeedbackProvideFeedbackButtonText)
        parcel.writeString(instantFeedbackTextualFeedbackRequestText)
        parcel.writeString(instantFeedbackIrrelevantButtonText)
        parcel.writeString(instantFeedbackInaccurateButtonText)
        parcel.writeString(instantFeedbackGeneralReplyText)
        parcel.writeString(instantFeedbackNegativeFeedbackReplyText)
        parcel.writeString(negativeFeedbackQuestion)
        parcel.writeString(disclaimerText)
        parcel.writeString(feedbackBoxTextHint)
        parcel.writeString(submitNegativeButtonText)
        parcel.writeMap(dictionary)
    }

    /**
     * No file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }
}
