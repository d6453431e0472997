/*
 * Requests autocomplete suggestions for a phrase from the bot account's API and turns each answer
 * into styled text. produce sends the request through DataManager. Both the response and error
 * paths call onReady with the original phrase, adding an NRError when the request fails or the
 * data is null. parseResponse passes each answer to formatResult, which rebuilds the text word by
 * word and bolds marked words the query lacks.
 */
package com.welrolix.convesationui.structure.providers

import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.style.StyleSpan
import android.util.Log
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.bot.WelrolixAPI
import com.welrolix.nanoengine.model.AutocompleteResponse
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type

class AutocompleteBot(var account: BotAccount): AutocompleteSource {

    companion object ResultFormatter {
        fun formatResult(query: String, text: String,
                         articleId: String = "0"): Spannable {

            val article = SpannedArticle(articleId)
            // Splitting on whitespace leaves a trailing empty piece for input such as "how ", and
            // dropLastWhile removes it; the splits below do the same.
            val queryWords = query.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }

            val subQueries = text.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
            // Example: text "how,x|reset*" with query "how res" first gives "how " in normal
            // style, since that segment's last field has no star. It then gives "reset" in bold,
            // because the star is stripped and "reset" is not a query word.
            subQueries.forEachIndexed { i, subQ ->

                subQ.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {

                    if (it.isNotEmpty()) {
                        var word = it[0]
                        var style = Typeface.NORMAL
                        // words marked with "*" are bold unless already typed in the query
                        if (it[it.size - 1].endsWith("*")) {
                            word = word.removeSuffix("*")
                            style = if (queryWords.contains(word)) {
                                Typeface.NORMAL
                            } else Typeface.BOLD
                        }
                        // Every segment except the last gets a trailing space as a separator.
                        if (i < subQueries.size - 1) word += " "

                        // From API 21, the span is passed to append. On older versions, plain text
                        // is appended and the span is set over the range just added.
                        if (Build.VERSION.SDK_INT >= 21)
                            article.append(word, StyleSpan(style),0)
                        else {
                            val start = article.length
                            article.append(word)
                            article.setSpan(StyleSpan(style), start, article.length, 0)
                        }
                    }
                }
            }
            return article
        }
    }
    /**
     * Number of suggestions to request, read again on each produce call.
     */
    var maxResults: Int = 3

    override fun produce(phrase: String, onReady: (AutocompleteResults) -> Unit) {

        DataManager.instance.fetchData(
                WelrolixAPI.ApiFactory.autocompleteRequest(account, phrase, maxResults),
                object: OnDataResponse<AutocompleteResponse>{
                    override fun onResponse(response: Response<AutocompleteResponse>) {

                        onReady (
                            response.data.run {
                                when (this) {
                                    null -> AutocompleteResults(phrase,
                                            emptyList(),
                                            NRError("Empty response", "Autocomplete results came empty"))
                                    else -> AutocompleteResults(phrase, parseResponse(this))
                                }
                            }
                        )
                    }

                    override fun onError(error: NRError) {
                        Log.e("AutocompleteBot", "failed to fetch results for $phrase")

                        onReady(AutocompleteResults(phrase, emptyList(),error))
                    }

                    override fun getType(): Type = AutocompleteResponse::class.java
                })
    }

    internal fun parseResponse(response: AutocompleteResponse): List<Spannable> {

        // Words are bolded against the query returned in the response, not against the phrase that
        // was sent.
        return ArrayList<Spannable>(10).apply {

            response.run {

                answers.forEach {
                    add(formatResult(query,it.words,it.articleId))
                }
            }
        }
    }
}
