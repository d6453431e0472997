/*
 * Autocomplete suggestion text with an article id defaulting to "0".
 */
package com.welrolix.nanoengine.model

@Suppress("unused")
data class AutocompleteAnswer(
    val words: String
) {

    /**
     * The getter strips one trailing quote, so 42" reads as 42.
     */
    var articleId: String = "0"
        get() = field.removeSuffix("\"")


}
