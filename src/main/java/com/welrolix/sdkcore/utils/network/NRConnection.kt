/*
 * Runs an HTTP request inside a coroutine and turns its raw byte response into a typed result for
 * an OnDataResponse callback. connect executes the request, then hands the Response<ByteArray> to
 * a new HandleResponse. That handler checks the error first, then picks a path by the simple class
 * name of the callback's declared type: String, Bitmap or Boolean are handled directly, and
 * anything else is parsed as JSON with Gson. Results and errors are delivered on Dispatchers.Main,
 * and errors pass through formatError with the request's id.
 */
package com.welrolix.sdkcore.utils.network

import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.BitmapDecoder
import com.welrolix.sdkcore.utils.data.SizingBitmapDecoder
import com.welrolix.sdkcore.utils.ifNotNull
import java.security.AccessControlException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

object NRConnection {

    const val TAG = "NRConnection"

    /**
     * Connects to Network and return response with parsed Data according to response type.
     *
     * @param dataResponse - will be called on failure or on successful completion with parsed data
     */
    @JvmStatic
    suspend fun <T> CoroutineScope.connect(request: HttpRequest, dataResponse: OnDataResponse<T>) {
        // Inside run, connect() and logId() resolve against the request. The handler is built with
        // the request itself rather than with response.request.
        request.run {
            Log.v(TAG, "[${Thread.currentThread()}]: >>> execute request for ${logId()}")
            val response = connect()
            Log.v(TAG, "[${Thread.currentThread()}]: >>> got response for ${response.request.logId()}")
            HandleResponse(this, dataResponse)
                .onResponse(response)
        }
    }

    /**
     * Passes the request's requestId to the error's data and returns what that produces.
     * handleResponseWithError routes every error through here before onError.
     */
    private fun formatError(error: NRError, request: HttpRequest): NRError {
        return error.data(request.requestId)
    }

    private fun checkIsEmptyValidResponse(error: NRError?) = error?.reason?.equals("Empty response") ?: false


    /**
     * Keeps the request and callback for one response. The bitmapDecoder field can be swapped
     * before onResponse is called to change how image bytes are decoded.
     */
    class HandleResponse<T>(val request: HttpRequest, private val dataResponse: OnDataResponse<T>) {

        /**
         * Handle bitmap decoding when a response returns bitmap contant data.
         */
        var bitmapDecoder: BitmapDecoder = SizingBitmapDecoder()


        suspend fun onResponse(response: Response<ByteArray>) {

            Log.d(TAG, "[${Thread.currentThread()}]: >>> onResponse: parsing response ${request.logId()}")

            response.run {
                // A non-null error wins even when data is also present.
                if (error != null) {
                    handleResponseWithError(error!!)
                    return
                }

                val type = dataResponse.getType()
                // Only a raw Class gives a name, for example String::class.java → "String" or a
                // primitive boolean → "boolean". Parameterized types such as a List of items give
                // null and skip straight to JSON parsing.
                val dataType = if (type is Class<*>) type.simpleName else null

                //no content:
                if (data == null) {
                    // A missing body counts as success only when the expected type is Unit or
                    // Void. Otherwise it becomes an empty_response_error.
                    emptyResponse(dataType = dataType)
                    return
                }

                // An empty String or Bitmap body matches no branch here and falls through to the
                // emptiness check below.
                if (dataType != null) {
                    when (dataType) {
                    "String" -> if (data!!.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            Log.v(TAG, "$$$ String response loading completed: ${this@HandleResponse.request.logId()}")
                            dataResponse.onResponse(Response(this@HandleResponse.request, String(data!!) as T))
                        }
                        return
                    }
                    "Bitmap" -> if (data!!.isNotEmpty()) {
                        handleBitmapResponse(data!!)
                        return
                    }
                    "boolean", "Boolean" -> {
                        // Any non-null body, even an empty one, yields true. The content itself is
                        // never read.
                        withContext(Dispatchers.Main) {
                            Log.v(TAG, "$$$ Boolean response loading completed: ${this@HandleResponse.request.logId()}")
                            dataResponse.onResponse(Response(this@HandleResponse.request, true as T))
                        }
                        return
                    }
                }
            }

                // no data at all fallback:
                if (data!!.isEmpty()) {
                    emptyResponse(dataType = dataType)
                    return
                }

                var error: NRError?

                try {
                    val gsonBuilder = GsonBuilder()

                    // The callback's adapter is registered for the same type being parsed, so it
                    // overrides Gson's default handling of that type.
                    dataResponse.getTypeAdapter().ifNotNull {
                        gsonBuilder.registerTypeAdapter(type, dataResponse.getTypeAdapter())
                    }

                    val result = gsonBuilder.create().fromJson(String(data!!), type) as? T

                    withContext(Dispatchers.Main) {
                        Log.v(TAG, "$$$ $type loading completed: ${this@HandleResponse.request.logId()}")
                        dataResponse.onResponse(Response(this@HandleResponse.request, result))
                    }
                    return

                } catch (jse: JsonSyntaxException) {
                    // On malformed JSON the body is read as an NRError payload. If that also
                    // throws, a general_error wraps the original syntax exception.
                    error = try {
                        Gson().fromJson(String(data!!), NRError::class.java)

                    } catch (e: Exception) {
                        NRError("general_error", jse.message, jse)
                    }

                } catch (exception: AccessControlException) {
                    error = NRError("access_control_error", exception.message)
                }

                if (error != null) {
                    handleResponseWithError(error)
                }
            }
        }

        private suspend fun handleBitmapResponse(data: ByteArray) {

            var bmp: Bitmap? = null

            try {
                Log.v(TAG, "[${Thread.currentThread()}]:>>> start decoding image: ${request.logId()}")
                bmp = bitmapDecoder.decode(data)

            } catch (e: OutOfMemoryError) {
                // Running out of memory is reported with its own message. Other decode exceptions
                // are only printed, leave bmp null, and end in the "failed to decode image" error
                // below.
                emptyResponse("Bitmap", "OutOfMemoryError: failed to decode image")
                return

            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (bmp == null) {
                emptyResponse("Bitmap", "failed to decode image")
            } else {
                withContext(Dispatchers.Main){
                    Log.v(TAG, "$$$ bitmap loading completed: ${request.logId()}")
                    dataResponse.onResponse(Response(request, bmp as T))
                }
            }
        }

        /**
         * The match is case-sensitive, since ignoreCase is false, so only "Unit" or "Void"
         * succeed. The default "" dataType always leads to an error.
         */
        private suspend fun emptyResponse(dataType: String? = "", msg: String? = null) {

            if (dataType.equals("Unit", false) || dataType.equals("Void", false)) {
                withContext(Dispatchers.Main) {
                    dataResponse.onResponse(Response(request))
                }

            } else {
                Log.e(TAG, "!!! ${msg ?: "failed to process ${dataType ?: ""} response "}for: ${request.url}")
                // A null dataType appears literally as "null" in this message.
                handleResponseWithError(NRError("empty_response_error", "got $dataType empty content", request))
            }
        }

        private suspend fun handleResponseWithError(error: NRError) {

            Log.e(TAG, "!!! response returned with error: $error")

            // Errors reach the callback on the main dispatcher, matching every success path.
            withContext(Dispatchers.Main) {
                Log.v(TAG, "[${Thread.currentThread().name}]: passing dataResponse.onError")
                dataResponse.onError(formatError(error, request))
            }
        }
    }

}
