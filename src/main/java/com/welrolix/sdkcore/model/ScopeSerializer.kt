/*
 * Gson adapter that stores a scope as a JSON object with a single "scope" name field.
 */
package com.welrolix.sdkcore.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ScopeSerializer : JsonDeserializer<StatementScope>, JsonSerializer<StatementScope> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): StatementScope =
            json?.asJsonObject?.get("scope")?.asString?.let { StatementScope.find(it, StatementScope.UnknownScope) }
                ?: StatementScope.UnknownScope

    override fun serialize(scope: StatementScope, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val result = JsonObject()
        result.addProperty("scope", scope.name)
        return result
    }

}
