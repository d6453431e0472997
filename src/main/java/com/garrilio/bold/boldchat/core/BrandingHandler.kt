/*
 * Maps branding keys to display text, preferring the supplied map and falling back to Android
 * string resources.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context
import android.util.Log

internal object BrandingHandler {

    private fun fetchFromContext(context: Context?, brandString: String): String {

        // Resources are looked up by a name with '#' replaced by '_', so "api#chat#email" becomes
        // "api_chat_email".
        val resourceName = brandString.replace('#', '_')
        return context?.let {
            try {
                // An unknown name gives identifier 0, getString throws, and the catch returns "".
                it.getString(it.resources.getIdentifier(resourceName, "string", it.packageName))
            } catch (e: Exception) {
                Log.w("BOLD", "Missing string resource for $brandString")
                ""
            }
        } ?: resourceName
    }

    fun fetchBrandedValues(stringIds: Set<String>, brandedStrings: Map<String, String>? = mutableMapOf(),
                                    context: Context? = null): Map<String, String> {

        // A key found in brandedStrings keeps that value; only absent keys reach the resource
        // lookup. With a null context the lookup returns the underscored name.
        return stringIds.map { brandStringName ->
            brandStringName to (brandedStrings?.get(brandStringName) ?: fetchFromContext(context, brandStringName))
        }.toMap()
    }
}
