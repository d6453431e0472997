/*
 * Uploads a byte array as one file part of a multipart/form-data body. connect calls the shared
 * companion hook when one is set, else the parent's connect. write sets the headers, then sends
 * the part header through a UTF-8 writer, the raw bytes directly to the output stream, and the
 * closing delimiter, flushing text before each raw write so the two paths stay in order.
 */
package com.welrolix.sdkcore.utils.network

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import kotlin.math.min

class MultipartRequest(url: String): HttpRequest(null, url) {

    companion object {
        const val CRLF = "\r\n"
        const val UploadChunkSize = 128 * 1024

        /**
         * Shared by every instance; when set, it replaces the real network call and receives the
         * request itself.
         */
        var overrideConnect: ((MultipartRequest) -> Response<ByteArray>)? = null
    }

    override var connect: () -> Response<ByteArray> = {
        overrideConnect?.invoke(this) ?: super.connect()
    }

    var fileParam: String? = null

    var progressBlock: ((Int) -> Unit)? = null

    override fun write(urlConnection: HttpURLConnection, body: ByteArray?): Unit = with(urlConnection) {

        // With a null body nothing is written, and none of the headers below are set.
        if (body == null) return

        // The boundary is fifteen dashes plus the current time in hex, so it changes between
        // calls.
        val boundary = "-".repeat(15) + System.currentTimeMillis().toString(16)

        setRequestProperty("Connection", "Keep-Alive")
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary)
        doInput = true
        doOutput = true
        useCaches = false
        connectTimeout = defaultTimeout.toInt()

        val output = outputStream
        val writer = PrintWriter( OutputStreamWriter( output, "UTF-8"), true)

        writer.append(CRLF)

        addFileData( paramName = "file", filename = (fileParam ?: ""), byteStream = body, writer, output, boundary)

        addCloseDelimiter( writer, boundary)

        writer.close()
    }

    private fun addFileData(paramName :String, filename: String, byteStream: ByteArray, body: PrintWriter, directOutput: OutputStream, boundary: String) {

        body.append("--").append(boundary).append(CRLF)

        body.append("Content-Disposition: form-data; name=\"$paramName\"; filename=\"$filename\"").append(CRLF)

        body.append("Content-Transfer-Encoding: binary").append(CRLF)

        body.append(CRLF)

        body.flush()

        val bufSize = byteStream.size
        var bytesTransferred = 0

        var progress = 0
        progressBlock?.invoke(progress)

        // the file bytes are written in chunks so progress can be reported along the way
        while(bytesTransferred < bufSize) {
            val bytesRemaining = bufSize - bytesTransferred
            val stride = min(UploadChunkSize, bytesRemaining)

            directOutput.write(byteStream, bytesTransferred, stride)
            bytesTransferred += stride

            // Percent of bytes sent: 300 KB in 128 KB chunks reports 42, 85, then 100.
            progress = bytesTransferred * 100 / bufSize
            if (progress > 0) progressBlock?.invoke(progress)
        }

        // Covers an empty body, where the loop never runs and only 0 was reported.
        if (progress < 100)
            progressBlock?.invoke(100)

        directOutput.flush()

        body.append(CRLF)

        body.flush()
    }

    private fun addCloseDelimiter(body: PrintWriter, boundary: String) {
        body.append("--").append(boundary).append("--").append(CRLF)
        body.flush()
    }

    override fun toString(): String {
        return super.toString() + ", fileParam:" + fileParam
    }
}
