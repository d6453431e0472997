/*
 * Parses postback text, sorting it by marker substrings and pulling an article id from it.
 */
package com.welrolix.nanoengine.model.conversation.statement

import android.text.TextUtils

internal fun String.postbackKind(): String? {
    return when {
        // Checks run in order, so text holding both SELECT: and ARTICLE: counts as select; blank
        // text yields null.
        this.contains("SELECT:") -> "select"

        this.contains("ARTICLE:") || this.contains("ARTICLE_VARIATION:") -> "article"

        this.contains("CONVERSATION:TREE") -> "tree"

        this.contains("CONVERSATION_PERSIST") -> "persistent"

        this.isNotBlank() -> "other"

        else -> null
    }
}

internal fun String?.getArticleId(): Long {
    return this?.let { text ->

        text.takeIf {
            // Only other, article and select kinds are searched, and the first segment accepted by
            // isDigitsOnly is parsed, e.g. "ARTICLE:42,7" gives 42; otherwise 0.
            it.postbackKind().let { type ->
                type == "other" || type == "article" || type == "select"
            }
        }?.split(":", ",", "|")?.find {
            TextUtils.isDigitsOnly(it)
        }?.toLongOrNull()
    } ?: 0
}
