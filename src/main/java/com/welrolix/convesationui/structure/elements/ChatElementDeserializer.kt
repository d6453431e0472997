/*
 * A Gson deserializer that reads chat elements saved in two JSON layouts. In the new layout, a
 * nested "chatStatement" object carries "CLASSNAME" and the element is parsed directly. In the old
 * layout, statement fields sit flat on the element or in a nested object without "CLASSNAME". The
 * statement is then parsed again into the class mapped from the element type and attached with its
 * id and scope filled in. On a syntax error, it retries once with the object wrapped under
 * "chatStatement".
 */
package com.welrolix.convesationui.structure.elements

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.welrolix.convesationui.structure.factory.statementType
import com.welrolix.nanoengine.model.conversation.statement.getArticleId
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.model.deserializers.StatementRequestDeserializer
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.ScopeSerializer
import com.welrolix.sdkcore.model.StatementScope
import java.lang.reflect.Type

class ChatElementDeserializer<T : ChatElement> : JsonDeserializer<T> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): T? {

        var jsonObject = json?.asJsonObject
        // A fresh Gson is built on each call, with adapters for statements, requests and scopes.
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(ChatStatement::class.java, ChatStatementAdapter<ChatStatement>())
            .registerTypeAdapter(StatementRequest::class.java, StatementRequestDeserializer())
            .registerTypeAdapter(StatementScope::class.java, ScopeSerializer())
            .create()

        val storabaleIdStatement = jsonObject?.get("chatStatement")?.takeIf { it.isJsonObject }?.asJsonObject

        // a nested statement without a class name is parsed as an old scheme statement,
        // while its scope is kept on the element itself
        val storabaleIdStatementType = if (storabaleIdStatement != null && !storabaleIdStatement.has("CLASSNAME")) {
            val scope = jsonObject?.get("scope")
            jsonObject = storabaleIdStatement
            scope
        } else null

        try {
            val chatElement = gson.fromJson<T>(json, typeOfT)

            // jsonObject differs from the nested statement only when no switch happened, which
            // means the nested object had "CLASSNAME".
            if (storabaleIdStatement != null && storabaleIdStatement != jsonObject) {
                Log.v("ChatElementDeserializer", ">> Deserializing new scheme item")
                return chatElement
            } else
                Log.v("ChatElementDeserializer", ">> Deserializing an old scheme item")

            val typeClass = typeOfT as? Class<*>
            val statementMappedClazz = (typeClass as? Class<ChatElement>)?.statementType()
            // Old response items store a flat "postback" string; a non-empty one is rebuilt as a
            // "statementRequest" object holding the postback and the article id derived from it.
            if (statementMappedClazz == StatementResponse::class.java && jsonObject?.has("postback") == true) {
                var postback = jsonObject.get("postback")?.asString
                if (postback.isNullOrEmpty()) postback = null

                if (postback != null && jsonObject != null) {
                    jsonObject.add("statementRequest", JsonObject().apply {
                        addProperty("postback", postback)
                        addProperty("postbackArticleId", postback.getArticleId())
                    })
                }
            }

            // Parsed into the class that statementType maps the element class to, using the
            // possibly nested and postback-augmented object.
            val statement = gson.fromJson<ChatStatement>(jsonObject, statementMappedClazz)

            statement.let {
                // A missing statement id is taken from eId, which reads the id of the statement
                // parsed with the element above.
                if(it.sId == null){
                    it.sId = chatElement.eId
                }
                
                // Scope priority is the statement's own scope, then the element's parsed statement
                // scope, then the saved element-level "scope", then UnknownScope. UnknownScope
                // counts as missing at each step, so if both statements are Unknown and a saved
                // scope exists, that saved value is parsed and used.
                val scope = it.scope?.takeIf { scope-> scope!= StatementScope.UnknownScope }
                    ?: chatElement.chatStatement.scope?.takeIf { scope-> scope!= StatementScope.UnknownScope } ?: storabaleIdStatementType?.let { statementScope ->
                        gson.fromJson(statementScope, StatementScope::class.java) } ?: StatementScope.UnknownScope

                it.scope = scope
                chatElement.chatStatement = it
            }
            return chatElement

        } catch (error: JsonSyntaxException) {
            // jsonObject may already be the nested statement here; only an object without
            // "chatStatement" is wrapped and retried, and otherwise the original error is
            // rethrown.
            return try {
                if (jsonObject != null && !jsonObject.has("chatStatement"))
                    gson.fromJson<T>("{chatStatement: $jsonObject}", typeOfT)
                else throw error
            } catch (e: Exception) {
                // Any failure in the retry is logged with the full input and rethrown to Gson's
                // caller.
                Log.e("ChatElementDeserializer", "deserialize: Something went wrong while deserializing $json" )
                e.printStackTrace()
                throw  e
            }
        }
    }

    companion object {
        const val StorableIdProperty = "storableId"
    }
}
