/*
 * Runs a function on a shared scheduled thread pool after an optional delay, then on the Android
 * main dispatcher or on the pool. Each call starts a GlobalScope coroutine and returns its Job for
 * the caller to cancel or join.
 */
package com.welrolix.nanoengine

import android.util.Log
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Deprecated(message = "Not in use. Will be removed on version 4.8.0")
class TasksExecutor {

    companion object Exec {

        /**
         * One pool, twice the processor count in size, is shared by every call and is never shut
         * down here.
         */
        internal val executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()*2)

        @JvmStatic
        fun executeRunnable(runnable: Runnable, timeout:Long = 0, runOnUI: Boolean) : Job {
            // The timeout argument is passed on as the delay before the runnable runs.
            return execute({ runnable.run() },timeout, runOnUI)
        }

        @JvmStatic
        fun execute(fn:() -> Unit, delayMl: Long = 0, runOnUI: Boolean) : Job{
            return GlobalScope.launch(executor.asCoroutineDispatcher()) {
                Log.v("coroutines","${Thread.currentThread().name}: executing task, delaying for $delayMl")
                // With the default of 0 the delay returns at once.
                delay(delayMl)
                // When runOnUI is false the coroutine's own context is kept, so fn runs on a pool
                // thread.
                withContext(if (runOnUI) Dispatchers.Main else this.coroutineContext){
                    Log.v("coroutines","${Thread.currentThread().name}: run executed function")
                    fn()
                }
            }
        }
    }

}
