/*
 * A chat-element listener that can also be started, stopped, fetched from, cleared and released;
 * each default body only logs a "Dummy" line, so a bare implementer records nothing.
 */
package com.welrolix.convesationui.structure.controller

import android.util.Log
import com.welrolix.convesationui.structure.history.ChatElementListener
import com.welrolix.sdkcore.model.StatementScope

const val ChatRecorderTag = "ChatRecorder"
interface ChatRecorder : ChatElementListener {
    fun start(scope: StatementScope) { Log.d(ChatRecorderTag,"Dummy: start()") }
    fun <PARSER: Any?> fetch(parser: StorableElementParser<PARSER>, callback: (PARSER)->Unit) {
        Log.d(ChatRecorderTag,"Dummy: fetch()")
        // The default still answers: the parser gets an empty list, so callers receive a parsed
        // empty result.
        callback(parser.parse(emptyList()))
    }
    fun stop() { Log.d(ChatRecorderTag,"Dummy: stop()") }
    fun clear() { Log.d(ChatRecorderTag,"Dummy: clear()") }
    fun release() { Log.d(ChatRecorderTag,"Dummy: release()") }
}
