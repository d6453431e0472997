/*
 * Gson-mapped article carrying the inherited channel list; its raw "body" or "summary" text is
 * parsed through NRQueryResultBody anew on each body or extraData read.
 */
package com.welrolix.nanoengine.model

import com.google.gson.annotations.SerializedName

class ArticleResponse : ChannelsList() {

    @SerializedName(value = "body", alternate = arrayOf("summary"))
    private var content: String? = null

    var id: String? = null
        set(value) {
            // Assigning null keeps the previous id, so a set id cannot be cleared.
            field = value ?: field
        }

    val likesCount: Int = 0
    val attachments: String? = null
    var title: String? = null
    private val data get() = content?.let { NRQueryResultBody(it) }
    val body get() = data?.body
    val extraData get() = data?.extraData

    val text: String? = null

    val titleAndBodyHash: Long = 0
}
