/*
 * Turns a quick option, or any chat statement, into a StatementRequest that can be sent.
 */
package com.welrolix.nanoengine.model.conversation.statement

import android.util.Log
import com.welrolix.sdkcore.model.ChatStatement

object StatementFactory {

    @JvmStatic
    fun create(quickOption: QuickOption): StatementRequest = PostbackRequest()
            .postback(quickOption.postback ?: "")
            .kind(quickOption.kind)
            .appendQuery("buttonText",quickOption.text)
            .statement(quickOption.text)

    @JvmStatic
    fun create(chatStatement: ChatStatement): StatementRequest {

        return when {
            // An existing request is returned as the same object, and an outgoing statement is
            // copied. Any other statement keeps only its text, timestamp and scope, and a warning
            // is logged.
            chatStatement is StatementRequest -> {
                chatStatement
            }
            chatStatement is OutgoingStatement -> {
                StatementRequest(chatStatement)
            }
            else -> {
                Log.w("StatementFactory", "Got create of StatementRequest, but chatStatement param is not request nor outgoing. " +
                        "type = ${ chatStatement::class.java.name}")
                StatementRequest(chatStatement.text, chatStatement.timestamp, chatStatement.scope)
            }
        }
    }
}
