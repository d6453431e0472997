package com.welrolix.convesationui.structure.providers

interface AutocompleteSource {

    /**
     * Delivers a list of spannable suggestions for a given typed phrase
     */
    fun produce(phrase: String, onReady: (results: AutocompleteResults)->Unit) {
        // The default answers every phrase with an empty, error-free list.
        onReady(AutocompleteResults(phrase, emptyList()))
    }
}
