/*
 * Direction constants for history fetches: Newer is 1 and Older is -1. FetchDirection marks
 * parameters only at source level.
 */
package com.welrolix.convesationui.structure.history

object HistoryFetching {
    @Retention(AnnotationRetention.SOURCE)
    annotation class FetchDirection

    const val Newer = 1
    const val Older = -1
}
