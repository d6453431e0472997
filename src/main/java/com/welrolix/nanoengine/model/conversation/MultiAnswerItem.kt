/*
 * One item of a multi-answer reply, holding a title, a subtitle, an optional image with a link, a
 * default flag and quick options that Gson reads from either JSON key.
 */
package com.welrolix.nanoengine.model.conversation

import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.model.conversation.statement.QuickOption

data class MultiAnswerItem @JvmOverloads constructor(
    val title: String,
    val subtitle: String,
    val imageUrl: String? = null,
    val imageTargetLink: String? = null,
    val isDefault: Boolean = false,
    @SerializedName(value = "options", alternate = ["persistentOptions"])
    var persistentOptions: List<QuickOption>? = null
)
