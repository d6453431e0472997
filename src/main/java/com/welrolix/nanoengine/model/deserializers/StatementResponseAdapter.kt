/*
 * Serializes and deserializes StatementResponse with new Gson instances, ignoring the supplied
 * contexts. Serialization leaves out whatever StatementResponseExclusionStrategy rejects.
 * Deserialization parses the same JSON twice: once into StatementResponse and once into
 * ResponseOptionsHandler. The second result replaces the response's optionsHandler, so option
 * fields at the top level of the JSON end up in the handler.
 */
package com.welrolix.nanoengine.model.deserializers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.welrolix.nanoengine.model.conversation.statement.ResponseOptionsHandler
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import java.lang.reflect.Type

class StatementResponseAdapter : JsonSerializer<StatementResponse>, JsonDeserializer<StatementResponse> {

    override fun serialize(
        src: StatementResponse?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        // A fresh Gson applies no adapters registered elsewhere, only the exclusion strategy.
        return GsonBuilder()
                .addSerializationExclusionStrategy(StatementResponseExclusionStrategy())
                .create().toJsonTree(src)
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): StatementResponse {
        val gson = Gson()

        // A plain Gson does not call this adapter again, which avoids recursion.
        val response = gson.fromJson(json, StatementResponse::class.java)
        val options = gson.fromJson(json, ResponseOptionsHandler::class.java)
        response.optionsHandler = options
        return response
    }
}
