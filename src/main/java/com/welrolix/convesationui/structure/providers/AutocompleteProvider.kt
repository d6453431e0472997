/*
 * Serves autocomplete suggestions for a typed phrase, answering from a Storage cache first and
 * falling back to an optional AutocompleteSource. Successful, non-empty source results are cached
 * before delivery. Source answers reach onReady through a coroutine on the main scope, while
 * cached or empty answers are delivered at once on the caller's thread. clear() empties the cache
 * and detaches the source.
 */
package com.welrolix.convesationui.structure.providers

import android.util.Log

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AutocompleteProvider(private var storage: Storage = SuggestionsStorage(), var source: AutocompleteSource? = null) :
    AutocompleteSource {

    internal var paused = false
    val scope = MainScope()

      override fun produce(phrase: String, onReady: (AutocompleteResults) -> Unit) {

          Log.d("AutocompleteProvider", "got requests for autocomplete for $phrase")
          // While paused the request is dropped and onReady is never called.
          if (!paused) {
              if (phrase.isEmpty()) {
                  onReady(AutocompleteResults(phrase, emptyList()))
              } else {

                  val result = storage.get(phrase)?.also {
                      Log.d("AutocompleteProvider", "found [phrase: $phrase] in storage")
                  }

                  if (result != null) {
                      onReady(AutocompleteResults(phrase, result))
                  } else {

                      Log.d("AutocompleteProvider", "[phrase: $phrase], not in storage, fetching from source")
                      // produce returns Unit, which is non-null, so the elvis branch runs only
                      // when source is null.
                      source?.produce(phrase) {

                          // Only error-free, non-empty data is cached, but the raw response,
                          // errors included, is still passed to onReady.
                          val responseFromSource = it.takeIf {
                              it.error == null && !it.data.isNullOrEmpty()
                          }?.data

                          if (responseFromSource != null) {
                              storage.store(phrase, responseFromSource)
                          }

                          scope.launch {
                              onReady(it)
                          }
                      } ?: onReady(AutocompleteResults(phrase, emptyList()))
                  }
              }
          }
      }

    fun clear() {
        storage.clear()
        source = null
    }
}
