/*
 * Sends one account's visitor chat requests through RequestUtil and turns each reply into calls on
 * the caller's listener. The settings below are read each time a request is built, so a change
 * affects only later requests. RequestUtil runs every request here on its IO scope, and the
 * listeners are called there.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject
import com.garrilio.core.Department
import com.garrilio.core.parseErrorCode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welrolix.sdkcore.utils.NRError

/**
 * A visitor's live-chat account, from its api key: creates chats and asks for availability and
 * departments. Throws IllegalArgumentException for a key without an account id.
 */
class Account(apiKey: String) {

    /**
     * Parsed once from the key; it gives the account id and the authorization of every request.
     */
    val accessKey = AccessKey(apiKey)

    init {
        require(accessKey.accountId > 0) { "apiKey is malformed" }
    }

    /**
     * RequestUtil uses this when it is not null, then the key's own server set, then none.
     */
    var serverSet: String? = accessKey.serverSet
    var extraData: Map<String, Any?>? = null
    var skipPreChat = false
    var language: String? = null
    var visitorID: Long = 0
    var departmentID: Long = 0
    var chatWindowID: Long = 0

    /**
     * Sent with every request of this class, so the visitor, department and language are read at
     * each call.
     */
    private fun visitor(): Map<String, Any?> =
        mapOf("VisitorID" to visitorID, "DepartmentID" to departmentID, "Language" to language)

    /**
     * The server answers with the new chat and either its pre-chat form (none when skipped) or
     * why no operator can take it now, with the unavailable form.
     */
    fun createChat(listener: CreateChatListener, params: Map<String, String?>) {
        // ExtraData values are sent as text through toString; a null value stays null, and a null
        // map sends null.
        RequestUtil.send(this, "createChat", visitor() + mapOf("SkipPreChat" to skipPreChat,
            "ChatWindowID" to chatWindowID, "ExtraData" to extraData?.mapValues { it.value?.toString() }, "Params" to params),
            object : RequestUtil.Reply(listener::onChatCreateFailed) {
                override fun success(json: JSONObject?) {
                    // json is not null here, because RequestUtil reports a reply without JSON as a
                    // failure. The chat is built before the branch, so both outcomes receive it.
                    val chat = Chat(this@Account, json!!)
                    val unavailable = json.optJSONObject("Unavailable")
                    if (unavailable != null) {
                        // A missing brandings map is passed on as an empty one.
                        listener.onChatUnavailable(unavailable.optString("Reason").toUnavailableReason(),
                            unavailable.optJSONObject("Form")?.let(::UnavailableForm), chat, chat.brandings ?: mutableMapOf())
                    } else {
                        listener.onChatCreated(json.optJSONObject("PreChat")?.let(::PreChat), chat)
                    }
                }
            })
    }

    fun getChatAvailability(listener: ChatAvailabilityListener) {
        RequestUtil.send(this, "getChatAvailability", visitor(), object : RequestUtil.Reply(listener::onChatAvailabilityFailed) {
            override fun success(json: JSONObject?) {
                // A missing Available reads as false, so the chat counts as unavailable.
                if (json!!.optBoolean("Available")) listener.onChatAvailable()
                else listener.onChatUnavailable(json.optString("Reason").toUnavailableReason())
            }
        })
    }

    fun getAvailableDepartments(callback: DepartmentsResponse) {
        RequestUtil.send(this, "getAvailableDepartments", visitor(), object : RequestUtil.Reply({ code, message ->
            callback.onError(NRError("departments_error", parseErrorCode(code, code.toString()), message))
        }) {
            override fun success(json: JSONObject?) {
                // With no Departments array, the text "[]" is parsed and the result is an empty
                // list.
                callback.onResponse(Gson().fromJson<List<Department>>(json!!.optJSONArray("Departments")?.toString() ?: "[]",
                    object : TypeToken<List<Department>>() {}.type))
            }
        })
    }
}
