package com.welrolix.nanoengine.model

/**
 * Autocomplete query with its answers; both default to empty when omitted.
 */
class AutocompleteResponse(val query: String = "", val answers: List<AutocompleteAnswer> = listOf())
