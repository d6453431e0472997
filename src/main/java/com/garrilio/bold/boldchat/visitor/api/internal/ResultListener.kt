package com.garrilio.bold.boldchat.visitor.api.internal

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject
import java.io.IOException

/**
 * The outcome of one visitor api request: the server's answer, its error reply, or no answer.
 */
interface ResultListener {
    fun success(json: JSONObject?)
    fun failure(errorCode: Int, errorMessage: String?, json: JSONObject?)
    fun failure(e: IOException?)
}
