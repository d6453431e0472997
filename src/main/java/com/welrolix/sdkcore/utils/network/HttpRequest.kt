/*
 * Describes an HTTP request and performs it synchronously over HttpURLConnection. Callers set
 * method, headers, body and timeout, then invoke connect, which either uses the global
 * overrideConnect hook or opens the connection, applies settings, writes the body, checks for an
 * error and reads the reply. Exceptions and OutOfMemoryError end up as an NRError inside the
 * returned Response instead of being thrown.
 */
package com.welrolix.sdkcore.utils.network

import android.os.Build
import android.util.Log

import com.welrolix.sdkcore.utils.ErrorException
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.getError
import com.welrolix.sdkcore.utils.toNRError

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

open class HttpRequest @JvmOverloads constructor(requestId: String? = null, url: String, headers: Map<String, String>? = mutableMapOf(),
                       isCacheable:Boolean = false) : Request(requestId, url, isCacheable) {
    companion object {
        /**
         * When set and non-null for a request, its result replaces the real call; a null result
         * falls back to the network.
         */
        var overrideConnect : ((HttpRequest)-> Response<ByteArray>?)? = null
        @Deprecated("use defaultTimeout instead")
        var connectionTimeout: Int = 30 * 1000
        /**
         * Milliseconds; copied into timeout when a request is built, so later changes affect only
         * newer requests.
         */
        var defaultTimeout = 30 * 1000L

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Runs once when the companion is first used; on pre-Lollipop devices it installs
                // TLSSocketFactory as the default for every HttpsURLConnection.
                HttpsURLConnection.setDefaultSSLSocketFactory(TLSSocketFactory())
            }
        }
    }

    var headers: Map<String, String>? = headers
    var method: String = "GET"
    var timeout: Long = Companion.defaultTimeout
    var body: ByteArray? = null

    private var connection: HttpURLConnection? = null

    open fun setConnection(connection: HttpURLConnection?){
        this.connection = connection
    }

    @Throws(IOException::class)
    open fun getConnection() : HttpURLConnection? {
        // Opened lazily from url and cached, so repeated connect calls reuse it unless
        // setConnection replaces it.
        if (this.connection == null) {
            this.connection = URL(url).openConnection() as HttpURLConnection
        }
        return this.connection
    }

    @Throws(IOException::class)
    open fun write(urlConnection: HttpURLConnection, content: ByteArray?){
        // A null body writes nothing and leaves doOutput unset.
        content?.let { content ->
            urlConnection.setRequestProperty("Content-Length", content.size.toString())
            urlConnection.doOutput = true

            val outputStream = urlConnection.outputStream

            content.write(outputStream)
        }
    }

    open var connect= {
        overrideConnect?.invoke(this) ?: run {
        var result: Response<ByteArray>? = null

        try {
            var error : NRError? = null
            val data = getConnection()?.let {
                // The Long timeout is narrowed to Int milliseconds for both connect and read, e.g.
                // 30000L becomes 30000.
                it.connectTimeout = timeout.toInt()
                it.readTimeout = timeout.toInt()
                it.requestMethod = method
                this.headers?.forEach { header -> it.setRequestProperty(header.key, header.value) }
                write(it, body)
                // The reply is read only when getError returns null, so data and error are not
                // both set here.
                error = it.getError()
                if (error == null) it.read() else null
            }
            if (error != null) {
                Log.e("connect","[${Thread.currentThread()}]: got error on request: $error, body = $body")
            }
            result =
                    Response(this, data, error)

        } catch (exception: ErrorException) {
            Log.e("connect","failed on request: $url, error: ${exception.error}")
            result =
                    Response(this, null, exception.error)
        } catch (exception: Exception) {
            val error = exception.toNRError ()
            Log.e("connect","failed on request: $url, error: $error")
            result = Response(this, null, error)
        } catch (error: OutOfMemoryError) {
            val nrError= error.toNRError()
            Log.e("connect","failed on request: $url, error: $nrError")
            result = Response(this, null, nrError)
        }
        return@run result
    }
    }
    /**
     * Shows body size rather than contents; a null body shows as 0.
     */
    override fun toString(): String = "url:$url, bodySize:${body?.size?:0}"
}
