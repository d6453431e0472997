/*
 * Carries suggestion spans and an optional error together with the query they answer, so callers
 * can match the results to the phrase that was typed.
 */
package com.welrolix.convesationui.structure.providers

import android.text.Spannable

import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

class AutocompleteResults internal constructor(
    val query: String, results: List<Spannable>, error: NRError? = null)
    : DataStructure<List<Spannable>>(results, error)
