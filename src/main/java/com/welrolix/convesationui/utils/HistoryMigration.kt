/*
 * Migrates stored chat history chunk by chunk on an IO coroutine. The listener fetches history
 * starting at the offset lastUpdate, and only elements whose rebuilt storage key differs from the
 * stored one are passed back through onReplace. The offset then grows by the chunk's size, and
 * once the loop exits, onDone is called.
 */
package com.welrolix.convesationui.utils

import android.util.Log

import com.welrolix.convesationui.structure.elements.StorableChatElement
import com.welrolix.convesationui.structure.factory.ChatElementFactory
import com.welrolix.convesationui.structure.history.HistoryCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class HistoryMigration(var elementListener: ElementMigration){

    var lastUpdate: Int = 0

    // Fetches history chunks until an empty chunk sets lastUpdate to -1
    internal suspend fun start() {

        Log.v("history", Thread.currentThread().name + ": start migration")
        do {

            // suspendCoroutine turns the fetch callback into a pause, so only one fetch is pending
            // at a time. If onReady is never called, the loop stays suspended and onDone is never
            // reached.
            suspendCoroutine<Unit> { continuation ->
                Log.v("history", Thread.currentThread().name + ": in suspendCoroutine calling fetch")

                elementListener.onFetch(lastUpdate, -1, object: HistoryCallback {

                    override fun onReady(from: Int, direction: Int, history: List<StorableChatElement>) {
                        Log.v("history", Thread.currentThread().name + ": got history chunk ")
                        if (history.isEmpty())
                            lastUpdate = -1
                        else {
                            // Maps each original element id to its rebuilt element. Elements the
                            // factory cannot rebuild as a StorableChatElement, and elements whose
                            // storageKey is unchanged, are dropped.
                            elementListener.onReplace(
                                from,
                                history.mapNotNull {
                                    Log.v("history", Thread.currentThread().name + ": foreach element")
                                    (ChatElementFactory.create(it) as? StorableChatElement)?.takeIf { el ->
                                        !el.storageKey.contentEquals(it.storageKey)
                                    }?.run { it.id to this}?: kotlin.run { null.also {
                                        Log.v("history", "no need to replace item")
                                    } }
                                }.toMap()
                            )

                            // Example: starting at 0, chunks of 20, then 20, then an empty one
                            // move lastUpdate to 20, then 40, then -1.
                            lastUpdate += history.size
                        }
                        continuation.resume(Unit)
                    }
                })
            }
        } while (lastUpdate > 0)

        elementListener.onDone()
    }

    companion object {
        fun start(elementListener: ElementMigration) {
            GlobalScope.launch(Dispatchers.IO) {
                Log.v("history", Thread.currentThread().name + ": create and start HistoryMigration")

                with(HistoryMigration(elementListener)) {
                    start()
                }
            }
        }
    }
}
