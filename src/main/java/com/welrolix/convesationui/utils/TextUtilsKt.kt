/*
 * Small text helpers: they build asset and resource file URIs, read a numeric article id from
 * nanoreplinkid links, emit a CSS @font-face rule for a CssStyleConfig that has a font URL, and
 * attach a click handler to every UrlActionSpan in a Spanned.
 */
@file:JvmName("TextUtilsKt")

package com.welrolix.convesationui.utils

import android.net.Uri
import android.text.Spanned
import android.text.TextUtils
import android.util.Log

import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.sdkcore.utils.UrlActionSpan

fun assetsFileUri(assetPath: String) = "file:///android_asset/$assetPath"
fun resourceFileUri(resourcePath: String) = "file:///android_res/$resourcePath"

internal fun String.linkedArticleId() : Long? = Uri.parse(this).let { uri ->

    if (uri.scheme == "nanoreplinkid") uri.authority?.let {
        if (TextUtils.isDigitsOnly(it)) it.toLong() else null
    }?: run {
        Log.w("BotChatUIHandler", "got linkedArticle but article id is invalid")
        null
    }
    else null
}

internal fun StyleConfig.customFontStyle():String {

    return if (this is CssStyleConfig && fontUrl != null)
        """@font-face {font-family: "$fontFamily";src: url('$fontUrl');}"""
    else ""
}

fun Spanned.linkUrlAction(onLinkPress: ((String)-> Unit)?): Int {
    val urlSpans = getSpans(0, length, UrlActionSpan::class.java)
    urlSpans.forEach { urlSpan ->
        urlSpan.onURLClicked = { onLinkPress?.invoke(it) }
    }
    return urlSpans.size
}
