/*
 * Keeps an ordered list of chat statements and a separate article id; startTrace clears only the
 * list, and startingStatement returns the first added statement's text or null.
 */
package com.welrolix.convesationui.bot

import com.welrolix.sdkcore.model.ChatStatement

internal class StatementTrace {
    private val statementsFlow : ArrayList<ChatStatement> = arrayListOf()
    internal var tracedArticleId = 0L

    val startingStatement: String?
        get() = statementsFlow.firstOrNull()?.text

    fun startTrace(){
        statementsFlow.clear()
    }

    fun traceArticleId(articleId:Long){
        tracedArticleId = articleId
    }

    fun addTrace(statement: ChatStatement){
        statementsFlow.add(statement)
    }
}
