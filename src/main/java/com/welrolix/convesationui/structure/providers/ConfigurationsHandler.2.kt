package com.welrolix.convesationui.structure.providers

import android.util.Log
import com.welrolix.convesationui.structure.components.TTSConfig
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.sdkcore.utils.getError
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.MultipartRequest
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.network.read
import com.welrolix.sdkcore.utils.toNRError

/**
 * One instance for the whole process, built on first access; every NRConfiguration's ttsConfig
 * returns this same object, so changes made through one are seen by all.
 */
private val ttsConfigLazy: TTSConfig by lazy { TTSConfig() }

val NRConfiguration.ttsConfig: TTSConfig
        get() = ttsConfigLazy

private fun testOverrideMultipartConnect() {
    MultipartRequest.overrideConnect = {
        val request = this
        Log.w("override", "overriding connect")
        try {
            with (request) {
                connection?.run {

                    // The request timeout is split 30/70 between connecting and reading, truncated
                    // to Int: a timeout of 10000 gives 3000 and 7000.
                    connectTimeout = (timeout * 0.3).toInt()
                    readTimeout = (timeout * 0.7).toInt()
                    requestMethod = method

                    headers?.forEach { (key: String, value: String) ->
                        setRequestProperty(key, value)
                    }

                    request.write(this, body)

                    //response
                    val errorStream = getError()
                    // The body is read only when there is no error stream; otherwise the response
                    // carries just the error.
                    val response = if (errorStream == null) read(this) else null

                    Response(request, response, connection?.getError())
                }
            } ?: Response(request, null, null)
        } catch (e: Exception) {
            Response(request, null, e.toNRError())
        } catch (ofm: OutOfMemoryError) {
            Response(request, null, ofm.toNRError())
        }
    }
}

private fun testOverrideRequestConnect() {
    HttpRequest.overrideConnect = {
        val request = this
        Log.w("override", "overriding connect")
        try {
            with (request) {
                connection?.run {

                    connectTimeout = (timeout * 0.3).toInt()
                    readTimeout = (timeout * 0.7).toInt()
                    requestMethod = method

                    headers?.forEach { (key: String, value: String) ->
                        setRequestProperty(key, value)
                    }

                    request.write(this, body)

                    //response
                    val errorStream = getError()
                    val response = if (errorStream == null) read(this) else null

                    Response(request, response, connection?.getError())
                }
            } ?: Response(request, null, null)
        } catch (e: Exception) {
            Response(request, null, e.toNRError())
        } catch (ofm: OutOfMemoryError) {
            Response(request, null, ofm.toNRError())
        }
    }
}
