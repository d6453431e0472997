/*
 * Formats prefix and body through orEmptyTrim as two newline-terminated lines.
 */
package com.welrolix.convesationui.bot

interface ReadoutOption{
    var prefix:String
    var body:String
    var kind : String

    fun toReadout():String = StringBuilder().apply {
        this.appendLine(prefix.orEmptyTrim())
        append(body.orEmptyTrim())
    }.appendLine().toString()
}
