package com.welrolix.nanoengine

import com.google.gson.annotations.SerializedName

class CustomTextsConfig {

    /**
     * Filled by Gson. The replaced marker includes its single quotes, so '{QUERY}' becomes the
     * bare query.
     */
    @SerializedName("customNoAnswersText")
    private var customNoAnswersText = ""

    /**
     * Returns the custom no answer text with the query mark replaced by [query].
     */
    fun getCustomNoAnswerText(query:String): String = customNoAnswersText.replace("'{QUERY}'", query)

}
