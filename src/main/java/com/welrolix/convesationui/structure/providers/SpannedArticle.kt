package com.welrolix.convesationui.structure.providers

import android.text.SpannableStringBuilder

/**
 * A [SpannableStringBuilder] extension which also includes the article id.
 */
class SpannedArticle(val articleId : String) : SpannableStringBuilder()
