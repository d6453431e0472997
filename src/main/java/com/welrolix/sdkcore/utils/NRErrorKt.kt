/*
 * Converts failures into NRError values. toNRError maps a caught Throwable by its type. getError
 * maps an HTTP status to a code, then reads the error stream; when the stream holds JSON it
 * deserialises it into an NRError whose code and reason are then overwritten. getError returns
 * null for statuses it does not treat as errors.
 */
package com.welrolix.sdkcore.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException

fun Throwable.toNRError(): NRError {
    // SocketTimeoutException is a subclass of IOException, so its branch must come first;
    // otherwise timeouts would be reported as NotAvailable.
    return when (this) {
        is SocketTimeoutException -> {
            Log.e("ConnectionTimeout", "connection got timedout: $message")
            NRError(
                errorCode = NRError.ConnectionException,
                reason = NRError.TimeOutError,
                description = "Connection with destination failed due to timeout error")
        }
        is IOException -> {
            Log.e("ConnectionError", "connection can't be established with destination: $message")
            NRError(errorCode = NRError.ConnectionException, reason = NRError.NotAvailable,
                    description = "connection can't be established with destination")
        }
        is OutOfMemoryError -> {
            Log.e("Error", "<< OutOfMemory >>: $localizedMessage")
            // No reason is passed, so reason keeps the default Unknown.
            NRError(errorCode = NRError.OutOfMemoryError, description = localizedMessage)
        }
        else -> NRError(errorCode = NRError.GeneralError, description = message)
    }
}

fun HttpURLConnection.getError(): NRError? {

    // Specific statuses are tested before the ranges that contain them. So 403 gives
    // ForbiddenError, 429 gives ClientError, 504 gives TimeOutError and 503 gives ServerError,
    // while 452 to 499 and anything from 511 up give null.
    val errorCode = when {
        responseCode == 403 -> NRError.ForbiddenError
        responseCode == 404 -> NRError.NotFoundError
        (responseCode in 400..451) -> NRError.ClientError
        responseCode == 504 -> NRError.TimeOutError
        (responseCode in 500..510) -> NRError.ServerError
        else -> null
    }

    var error: NRError? = null

    // The body is read only when the status was classified.
    if (errorCode != null) {
        val baos = ByteArrayOutputStream()
        try {
            var len : Int
            val  buf = ByteArray(1024)
            do {
                // a missing error stream is treated as an empty body
                len = errorStream?.read(buf, 0, buf.size) ?: -1
                // read returns -1 at end of stream, which ends the loop.
                if (len != -1)
                    baos.write(buf, 0, len)
            } while (len != -1)

            if (baos.size() > 0) {
                // The JSON "error" key fills description through its SerializedName. The code and
                // reason from the body are then replaced by the status mapping and the HTTP
                // response message.
                error = Gson().fromJson(JsonParser.parseString(String(baos.toByteArray(), Charsets.UTF_8)), NRError::class.java)
                error.errorCode = errorCode
                error.reason = responseMessage
            } else {
                // With an empty body, reason carries the numeric status, for example "404".
                error = NRError(errorCode = errorCode, reason = "$responseCode", description = "something went wrong")
            }
        } catch (e: Exception) {
            // A read or parse failure keeps the status-derived code and puts the HTTP message in
            // description, leaving reason as Unknown.
            error = NRError(errorCode = errorCode, description = responseMessage)
        } finally {
            baos.flush()
            // Closing runs on both paths, and a null stream is skipped.
            errorStream?.close()
        }
    }
    return error
}
