/*
 * Supplies history pages to a HistoryCallback. The default onFetch immediately reports an empty
 * list at position 0 in the requested direction.
 */
package com.welrolix.convesationui.structure.history

import com.welrolix.convesationui.structure.history.HistoryFetching.FetchDirection
import com.welrolix.convesationui.structure.history.HistoryFetching.Older

interface HistoryLoader{

    fun onFetch(from: Int, @FetchDirection direction: Int = Older, callback: HistoryCallback?) {

        // empty default - just return empty list
        callback?.onReady(0, direction, listOf())
    }

}
