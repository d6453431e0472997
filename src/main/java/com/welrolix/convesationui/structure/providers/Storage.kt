/*
 * Suggestion cache keyed by phrase, where only isEmpty lacks a default body.
 */
package com.welrolix.convesationui.structure.providers

import android.text.Spannable

interface Storage {

    open fun store(phrase: String, suggestions: List<Spannable>) {}

    fun get(phrase: String) : List<Spannable>? = null

    open fun clear() {}

    fun isEmpty(): Boolean
}
