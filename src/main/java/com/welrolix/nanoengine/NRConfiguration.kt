/*
 * Holds engine configuration read from JSON through Gson annotations, together with the FAQ data,
 * language and sampling values. Feedback, timeout and autocomplete values have no fields here;
 * they are read from and written to the held ConversationSettings.
 */
package com.welrolix.nanoengine

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.model.FaqDataResponse
import com.welrolix.nanoengine.model.configuration.ConversationSettings

open class NRConfiguration {
    /**
     * The JSON key "onloadQuestionId" fills this property, so the name in the data differs from
     * the name in code.
     */
    @SerializedName("onloadQuestionId")
    var welcomeArticleId: String? = null

    @Expose
    @SerializedName("conversationSettings")
    var conversationSettings: ConversationSettings = ConversationSettings()
    /**
     * There is no backing field: each get and set goes to conversationSettings, so assigning a new
     * ConversationSettings also changes this value.
     */
    var feedbackConfiguration: FeedbackConfiguration
        get() = conversationSettings.feedbackConfiguration()
        internal set(value) {
            conversationSettings.feedbackConfiguration(value)
        }
    /**
     * Delegates to conversationSettings the same way; null is stored as given.
     */
    var requestTimeout: Long?
        get() = conversationSettings.requestTimeout
        set(value) {
            conversationSettings.requestTimeout = value
        }

    @Expose
    @SerializedName("faqData")
    var faqData: Any? = null

    @SerializedName("eventTrackingSamplingLevel")
    var eventTrackingSamplingLevel: Float? = null
    var faqGroups: Array<FaqDataResponse>? = null
    var kbLanguageCode: String? = null

    @SerializedName("initialText")
    var initialText: String? = null
    internal fun getAutocompleteEnabled(): Boolean? {
        return conversationSettings.autocompleteEnabled
    }

    internal fun setAutocompleteEnabled(enable: Boolean?) {
        // A null argument is passed on as false.
        conversationSettings.enableAutocompleteSupport(enable ?: false)
    }
}
