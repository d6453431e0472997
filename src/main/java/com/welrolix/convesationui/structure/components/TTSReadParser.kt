/*
 * Produces speech readout text from incoming data, optionally letting the readAlter hook edit it
 * first. parse converts the data with parser; without a hook, or for empty text, the readout goes
 * straight to the callback. Otherwise each request is tagged with a timestamp id kept in lastId,
 * and the first of the hook's reply or a 20-second timeout delivers the result while that id still
 * matches.
 */
package com.welrolix.convesationui.structure.components

import android.util.Log
import com.welrolix.accessibility.voice.engines.textToSpeech.AsyncParser
import com.welrolix.convesationui.bot.ReadoutMessage
import com.welrolix.sdkcore.model.Parser
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.SystemUtil
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class TTSReadParser : AsyncParser {
    /**
     * While null, or when it returns null, parse does nothing and the callback is not invoked.
     */
    var parser: Parser<Any, ReadoutMessage?>? = null
    // (in/out) ReadRequest = get alternative from user, callback out param = pass result to sdk
    var readAlter: ((ReadRequest, (ReadRequest) -> Unit) -> Unit)? = null
    private var alterWaitTimeout: Long = 20000 // 20 sec
    private val coroutineScope = IOScope()

    /**
     * Id of the request still waiting for a result, empty when none is pending; isSame never
     * matches an empty or blank id.
     */
    private var lastId = ""

    override fun parse(data: Any): (String) -> Unit {
        return super.parse(data)
    }

    override fun parse(data: Any, callback: (String) -> Unit) {
        parser?.parse(data)?.let { parsedText ->

            Log.v("ttsCmp", "parse: readAlter = $readAlter, parsedText = $parsedText")

            // Drops any earlier pending request first, so its late hook reply or timeout is
            // ignored.
            cancelJob()

            readAlter?.takeIf { !parsedText.isEmpty() }?.let { readAlter ->
                lastId = SystemUtil.syncedCurrentTimeMillis().toString()
                Log.d("ttsCmp", "parse:launch: invoking alter provider with ReadRequest id = $lastId")

                val reqId = lastId
                coroutineScope.launch {

                    val request = ReadRequest(parsedText, reqId).apply {
                        val consumer: (request: ReadRequest?) -> Unit = { editedRequest ->
                            Log.d(
                                "ttsCmp",
                                "alter callback received with id ${editedRequest?.readReqId}, lastId = $lastId, readoutJob is active = ${this@launch.coroutineContext.isActive}"
                            )
                            editedRequest
                                ?.takeIf { lastId.isSame(it.readReqId) }
                                ?.let {
                                    // propagated id is the same as the current id

                                    Log.d("ttsCmp", "alter callback received canceling timeout job")
                                    // Clearing lastId and cancelling the timeout coroutine make
                                    // this reply the only result delivered for the request.
                                    cancelJob()
                                    callback(it.readoutResult.orEmpty())
                                }
                        }

                        readAlter(this, consumer)
                    }

                    delay(alterWaitTimeout)
                    Log.d("ttsCmp", "callback wasn't called, reading text as is")
                    // Reached only if no matching reply cancelled this coroutine; a reply arriving
                    // after the 20 seconds then finds lastId empty and is discarded.
                    lastId.takeIf { it.isSame(request.readReqId) }?.let {
                        lastId = ""
                        callback(parsedText.toReadout())
                    }
                }

            } ?: run { callback(parsedText.toReadout()) }
        }
    }

    private fun String.isSame(id: String) = isNotBlank() and (this == id)

    private fun cancelJob() {
        coroutineScope.run {
            coroutineContext.cancelChildren()
            lastId = ""
        }
    }

    fun cancel() = cancelJob()

    /**
     * Unlike cancel, this cancels the scope itself rather than only its children.
     */
    fun release() = coroutineScope.cancel()
}
