/*
 * DataManager runs HTTP requests in a coroutine scope and keeps an LruCache of results keyed by
 * request id. fetchData first looks for an unexpired cached entry and replays it on the main
 * thread. On a miss, it adds the callback to the `callbacks` map, and only the first waiter for
 * that id opens a connection, wrapped in CacheableDataResponse. That wrapper stores the data, or
 * lets cacheError store selected errors for two minutes, then hands the result to every waiting
 * callback. All cache reads go through the `cache` getter, which purges expired entries
 * periodically.
 */
package com.welrolix.sdkcore.utils.data

import android.graphics.Bitmap
import android.util.Log
import android.util.LruCache
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.toNRError
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.MultipartRequest
import com.welrolix.sdkcore.utils.network.NRConnection
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DataManager(val coroutineScope: CoroutineScope = IOScope()) {

    companion object {
        const val TAG = "DataManager"
        /**
         * 10 × 1024 × 1024 = 10,485,760 units, which sizeOf counts in bitmap bytes.
         */
        const val CacheSize = 10 * 1024 * 1024
        /**
         * 2 × 60 × 1000 = 120,000 ms, the lifetime of a cached error.
         */
        const val TimeTillExpires = 2 * 60 * 1000
        /**
         * 240,000 ms between purges of expired entries.
         */
        const val CacheCleanupPeriod = 4 * 60 * 1000

        val instance = DataManager()

    }

    private val cachedItems: LruCache<String, CacheableData> = object : LruCache<String, CacheableData>(CacheSize) {
        // A bitmap costs its byteCount and any other value, such as an NRError, costs 1. For
        // example, a bitmap of 4,000,000 bytes takes about 38% of the budget.
        override fun sizeOf(key: String, value: CacheableData): Int = (value.data as? Bitmap)?.byteCount ?: 1
    }

    /**
     * Starting at 0 makes the first cache access run a purge.
     */
    private var lastCleanupTime = 0L

    /**
     * Synchronized so that the elapsed-time test and the update of lastCleanupTime happen
     * together. Example: a purge at t=0, no purge at t=100,000, and another purge at t=250,000.
     */
    private val cache: LruCache<String, CacheableData> @Synchronized get() {

        val now = System.currentTimeMillis()

        return if (now - lastCleanupTime > CacheCleanupPeriod) {
            lastCleanupTime = now

            cachedItems.clearExpired(now)
        } else cachedItems
    }

    // callbacks waiting for the response of an already running cacheable request, by request id
    internal val callbacks = ConcurrentHashMap<String, CopyOnWriteArrayList<OnDataResponse<*>>>()

    fun getImageById(imageId: String): Bitmap? {

        // Returns null when the id is missing or the entry is not a Bitmap, for example a cached
        // error. Expiry is not checked here.
        return cache.get(imageId)?.data as? Bitmap
    }

    /**
     * Returns the launched Job. Cached results and connection results both reach the callback on
     * Dispatchers.Main.
     */
    fun <T> fetchData(request: HttpRequest,
                      responseCallback: OnDataResponse<T>) =

            coroutineScope.launch {
                try {
                    Log.v("coroutines", "[${Thread.currentThread()}]: fetchData: ${request.url}")

                    if (request.isCacheable) {

                        // Cacheable requests must carry a requestId, or this line throws.
                        val requestId = request.requestId!!
                        val cacheData = getCached(requestId)

                        // A hit may hold an NRError cached by cacheError, which is replayed as
                        // onError without connecting.
                        if (cacheData != null && !cacheData.isExpired()) {

                            launch(Dispatchers.Main) {
                                try {
                                    when (val cacheResponse = cacheData.data) {
                                        is NRError -> {

                                            Log.d("coroutines", "** cached item is error ${request.requestId}")
                                            responseCallback.onError(cacheResponse)
                                        }
                                        else -> {

                                            Log.d("coroutines", "** cached item is valid ${request.requestId}")
                                            responseCallback.onResponse(Response(request, cacheResponse as T))
                                        }
                                    }
                                } catch (ex: ClassCastException) {
                                    // A ClassCastException raised while delivering is reported to
                                    // the same callback as an error.
                                    ex.printStackTrace()
                                    responseCallback.onError(ex.toNRError())
                                }
                            }

                        } else {

                            var firstEnqueue = false

                            // compute runs atomically for each key, so only the caller that finds
                            // an absent or empty list sees firstEnqueue true. Example: A and B
                            // fetch id "x". A creates [A] and connects, B extends it to [A, B] and
                            // waits, and one response reaches both.
                            callbacks.compute(requestId) { _, list ->
                                (list ?: CopyOnWriteArrayList()).also {
                                    firstEnqueue = it.isEmpty()
                                    it.add(responseCallback)
                                }
                            }

                            // No connection is opened once the scope has been cancelled.
                            if (firstEnqueue && isActive) {
                                Log.d("coroutines", "[${Thread.currentThread()}]: fetchData: >>> connecting with cacheable request ${request.logId()}")
                                // The wrapper gets the first callback only for its type. Delivery
                                // to all waiters goes through the `callbacks` map.
                                with(NRConnection) { connect(request, CacheableDataResponse(responseCallback)) }
                            }
                        }

                    } else if(isActive) {
                        Log.d("coroutines", "[${Thread.currentThread()}]: fetchData: >>> connecting with uncacheable request ${request.logId()}")
                        with(NRConnection) { connect(request, responseCallback) }
                    }

                } catch (ce: CancellationException) {
                    // Cancellation is turned into an NRError with the code "exception_error"
                    // instead of being rethrown.
                    Log.e(TAG, "[${Thread.currentThread()}]: >>> got CancellationException on ${request.logId()}")
                    responseCallback.onError(NRError("exception_error", "Canceled", "fetch operation was canceled"))
                }

            }

    internal fun getCached(requestId: String): CacheableData? {
        // An expired entry is removed but still returned, so callers must check isExpired
        // themselves.
        return cache.get(requestId)?.let {
            ">>> got cached data for: $requestId".apply {
                if (it.isExpired(System.currentTimeMillis())) {
                    Log.v("coroutines", "$this. **EXPIRED**; removing from cache")
                    cache.remove(requestId)
                } else
                    Log.v("coroutines", this)
            }
            it
        } ?: kotlin.run { Log.v("coroutines", "$requestId not in cache");null }
    }

    fun clear() {
        // Cancels running fetches but keeps the scope usable for new ones. Cached entries stay.
        coroutineScope.coroutineContext.cancelChildren()
        callbacks.clear()
    }

    fun destruct() {
        // Cancels the scope itself, so later launches in it do not run.
        coroutineScope.cancel()
        callbacks.clear()
    }

    private fun getExpirationTime(): Long {
        return System.currentTimeMillis() + TimeTillExpires
    }

    /**
     * Receives the single connection's result for a cacheable request and fans it out to every
     * callback queued under that request id.
     */
    internal inner class CacheableDataResponse<T>(val callback: OnDataResponse<T>) : OnDataResponse.Defaults<T>() {

        override fun getType(): Type {
            // Parsing uses the type of the callback that opened the connection.
            return callback.getType()
        }

        override fun onResponse(response: Response<T>) {
            Log.d("coroutines", "onResponse: running on: ${Thread.currentThread()}")

            val requestId = response.requestId()!!

            // Data is stored with -1 as its expiration time, whereas errors get now +
            // TimeTillExpires.
            response.data?.apply { cache.put(requestId, CacheableData(requestId, -1, this)) }

            // The list is taken out of the map and the always-true predicate drains every waiting
            // callback, so the next fetch for this id connects again.
            callbacks.remove(requestId)?.removeAll {

                Log.v(TAG, "callback.onResponse  = $requestId, $it")
                coroutineScope.launch(Dispatchers.Main) {
                    (it as OnDataResponse<T>).onResponse(response)
                }
                true
            }
        }

        override fun onError(error: NRError) {
            Log.d(TAG, "onError: running on: ${Thread.currentThread()}")

            // Caching the error runs on the scope's own dispatcher, so it does not block the
            // thread delivering the error.
            coroutineScope.launch {
                cacheError(error)
            }

            // The request id travels in error.data. Without it, only this wrapper's own callback
            // is told.
            val requestId = error.data as String?

            if (requestId != null) {
                callbacks.remove(requestId)?.removeAll {

                    Log.v(TAG, "callback.onError  = $requestId, $it")
                    coroutineScope.launch(Dispatchers.Main) {

                        (it as OnDataResponse<T>).onError(error)
                    }

                    true
                }

            } else coroutineScope.launch(Dispatchers.Main) {
                callback.onError(error)
            }
        }

    }

    /**
     * Caches an error under its request id only when no unexpired entry already exists and the
     * error code is one of four listed codes.
     */
    internal fun cacheError(error: NRError) {
        Log.d(TAG, "cacheError: running on: ${Thread.currentThread()}")

        val requestId = error.data as String? ?: return

        getCached(requestId)?.let {
            if (!it.isExpired()) {
                Log.d(TAG, "error on $requestId is already cached and still valid")
                return
            }
        }

        // Example: a "client_error" at t=1,000,000 is served from the cache until t=1,120,000.
        // Codes outside this list are not cached, so the next fetch connects again.
        val shouldCache = when (error.errorCode) {
            "server_error",
            "empty_response_error",
            "client_error",
            "Connection_exception" -> true
            else -> false
        }

        if (shouldCache) {
            cache.put(requestId, CacheableData(requestId, getExpirationTime(), error))
            Log.e(TAG, ">>> caching error ${error.errorCode} for $requestId")
        } else Log.w(TAG, ">>> NOT caching error ${error.errorCode}, for $requestId")
    }

    fun upload(request: MultipartRequest, onUpload: ((response: Response<Unit>) -> Unit)? = null) =

            fetchData(request, object : OnDataResponse<Unit> {
                override fun getType(): Type {
                    return Unit::class.java
                }

                override fun onResponse(response: Response<Unit>) {
                    onUpload?.invoke(response)
                }

                override fun onError(error: NRError) {
                    onUpload?.invoke(Response(request, error))
                }

            })

    fun downloadImage(request: HttpRequest, onDownload: ((response: Response<Bitmap>) -> Unit)) =

            fetchData(request, object : OnDataResponse<Bitmap> {
                override fun getType(): Type {
                    return Bitmap::class.java
                }

                override fun onResponse(response: Response<Bitmap>) {
                    onDownload(response)
                }

                override fun onError(error: NRError) {
                    onDownload(Response(request, error))
                }

            })

}
