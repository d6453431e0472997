package com.welrolix.sdkcore.utils.network

import android.net.Uri
import android.util.Log
import com.welrolix.sdkcore.utils.ErrorException
import com.welrolix.sdkcore.utils.getError
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlin.io.copyTo

/**
 * A Trust Manager which rejects every client and server certificate, in essence trusting none.
 */
val trustNoneManager: X509TrustManager by lazy {
    // Every check throws, so any TLS handshake using this manager fails.
    object : X509TrustManager {
        override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
            throw CertificateException("trustNoneManager in use")
        }

        override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
            throw CertificateException("trustNoneManager in use")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}

/**
 * An extension function, reading the [HttpURLConnection] input stream upon success, or throwing an error upon failure,
 * based on the connection state.
 *
 * @receiver An initially prepared [HttpURLConnection], before its connection stream was read.
 * @return The read bytes, representing the [HttpURLConnection] content. See [ByteArray].
 * @throws ErrorException If a connection error occurred.
 */
internal fun HttpURLConnection.read(): ByteArray {
    // Errors are raised before the input stream is touched, so failure content is never returned
    // as bytes.
    this.getError()?.let {
        Log.e("connect", "Got connection error: ${it.errorCode}, ${it.reason}")
        throw ErrorException(it)
    }

    val inputStream = this.inputStream

    val stream = ByteArrayOutputStream()

    // The whole response is held in memory, copied through a 1024-byte buffer.
    try {
        inputStream.copyTo(stream, 1024)

        stream.flush()
    } finally {
        inputStream.close()
    }

    Log.v("connect", "passing response to output for: ${url}")

    return stream.toByteArray()
}

/**
 * An extension function writing the [ByteArray] to a provided [OutputStream].
 *
 * @receiver The [ByteArray] to write to [OutputStream].
 * @param outputStream The [OutputStream] to write to.
 * @throws IOException If any error occurred.
 */
internal fun ByteArray.write(outputStream: OutputStream) {
    // The stream is flushed but left open; closing it is up to the caller.
    outputStream.write(this)

    outputStream.flush()
}

/**
 * The request id is null, so logging falls back to the built URL.
 */
internal fun Uri.Builder.prepareHttpRequest(headers: Map<String, String>?): HttpRequest =
        HttpRequest(null, build().toString(), headers)
