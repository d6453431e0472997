package com.garrilio.async.stompclient.okhttpstompclient.model

import java.net.URI

/**
 * A STOMP 1.2 frame: a command line, header lines and a body ended by a NUL, as text.
 * Built empty and filled by one of the set* methods, or by [parseFrame] from received text.
 */
class Frame {

    var command: String? = null
        private set

    private val headerList = mutableListOf<Pair<String, String>>()

    var body: String? = null
        private set

    /**
     * The header lines as they stand in the frame, or null when there are none.
     */
    val headers: String?
        get() = headerList.takeIf { it.isNotEmpty() }?.joinToString("\n") { "${it.first}:${it.second}" }

    private fun set(command: String, body: String? = null, vararg headers: Pair<String, String?>): Frame {
        this.command = command
        this.body = body
        headerList.clear()
        headers.forEach { (name, value) -> value?.let { append(name, it) } }
        return this
    }

    fun setConnection(url: String) =
        set("CONNECT", null, "accept-version" to "1.2", "host" to (URI(url).host ?: url))

    fun setDisconnection() = set("DISCONNECT")

    fun setSubscribe(destination: String, id: String) =
        set("SUBSCRIBE", null, "id" to id, "destination" to destination)

    fun setUnsubscribe(destination: String, id: String) =
        set("UNSUBSCRIBE", null, "id" to id, "destination" to destination)

    fun setSend(destination: String?, body: String) =
        set("SEND", body, "destination" to destination)

    fun append(name: String, value: String): Frame {
        headerList.add(name to value)
        return this
    }

    /**
     * The first value of the header; STOMP 1.2 gives the first of repeated headers.
     */
    fun getHeader(name: String): String? = headerList.firstOrNull { it.first == name }?.second

    /**
     * The value of the first of [names] that the frame holds.
     */
    fun findFirstHeader(vararg names: String): String? = names.firstNotNullOfOrNull { getHeader(it) }

    fun parseFrame(text: String): Frame {
        // Heart-beat end-of-lines may precede the command.
        val frame = text.trimStart('\r', '\n')
        val headEnd = listOf(frame.indexOf("\n\n"), frame.indexOf("\r\n\r\n")).filter { it >= 0 }.minOrNull() ?: -1
        val head = if (headEnd < 0) frame else frame.substring(0, headEnd)
        val lines = head.split("\n").map { it.removeSuffix("\r") }
        command = lines.first()
        headerList.clear()
        val escaped = command != "CONNECT" && command != "CONNECTED"
        lines.drop(1).filter { it.isNotEmpty() }.forEach { line ->
            val colon = line.indexOf(':')
            if (colon > 0) append(line.substring(0, colon).let { if (escaped) unescape(it) else it },
                line.substring(colon + 1).let { if (escaped) unescape(it) else it })
        }
        body = if (headEnd < 0) null else {
            val rest = frame.substring(headEnd + if (frame.startsWith("\n\n", headEnd)) 2 else 4)
            val length = getHeader("content-length")?.toIntOrNull()
            if (length != null && length <= rest.toByteArray().size)
                String(rest.toByteArray(), 0, length)
            else rest.substringBefore('\u0000')
        }
        return this
    }

    override fun toString(): String {
        val escaped = command != "CONNECT" && command != "CONNECTED"
        return buildString {
            append(command).append('\n')
            headerList.forEach { (name, value) ->
                append(if (escaped) escape(name) else name).append(':')
                    .append(if (escaped) escape(value) else value).append('\n')
            }
            append('\n')
            body?.let { append(it) }
            append('\u0000')
        }
    }

    private companion object {
        fun escape(s: String) = s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c")

        fun unescape(s: String) = Regex("\\\\(.)").replace(s) {
            when (it.groupValues[1]) { "r" -> "\r"; "n" -> "\n"; "c" -> ":"; else -> it.groupValues[1] }
        }
    }
}
