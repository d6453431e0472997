/*
 * Converts chat statements to and from JSON as a wrapper object that holds the concrete class name
 * and the statement's own JSON, so that subclasses can be restored. On reading, a bare JSON string
 * becomes a plain ChatStatement. A wrapper is unwrapped and read as its stored class. An object
 * with no stored class name is mapped through its "type" field. Class names that are unknown or
 * that don't extend ChatStatement fall back to ChatStatement.
 */
package com.welrolix.convesationui.structure.elements

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.nanoengine.model.deserializers.StatementResponseAdapter
import com.welrolix.sdkcore.model.ChatStatement
import java.lang.reflect.Type

internal class ChatStatementAdapter<T: ChatStatement> : JsonSerializer<T>, JsonDeserializer<T> {
    override fun serialize(src: T, typeOfSrc: Type?, context: JsonSerializationContext): JsonElement {

        // wraps the statement with its concrete class name so it can be restored later
        val jsonObject = JsonObject()
        jsonObject.addProperty("CLASSNAME", src::class.java.name)
        // A separate Gson is built here instead of using the context. When this adapter is
        // registered for the ChatStatement hierarchy, as in elementGson, the context would call
        // serialize again for the same object.
        jsonObject.add("INSTANCE", GsonBuilder().registerTypeAdapter(StatementResponse::class.java, StatementResponseAdapter()).create().toJsonTree(src))
        return jsonObject
    }

    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): T {
        if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
           // A bare JSON string is taken as the statement's text, with the other fields left at
           // the constructor's defaults.
           return ChatStatement(json.asString) as T
        } else {
            val jsonObject = json.asJsonObject
            val prim = jsonObject.get("CLASSNAME") as? JsonPrimitive
            val className = prim?.asString ?: getClassByJson(jsonObject)
            val clazz: Class<*>? = try {
                // Passing false loads the class without running its static initializers. The
                // takeIf check makes any class outside the ChatStatement hierarchy resolve to
                // ChatStatement.
                Class.forName(className, false, ChatStatementAdapter::class.java.classLoader)
                    .takeIf { ChatStatement::class.java.isAssignableFrom(it) } ?: ChatStatement::class.java
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                ChatStatement::class.java
            }

            // older data may hold the statement itself instead of a wrapper
            val element = jsonObject.get("INSTANCE") ?: jsonObject

            // A resolved class that differs from the requested type goes through the context,
            // which may apply the adapters registered for that class. A class equal to the
            // requested type is read with a plain Gson, because the context would send that type
            // straight back into this method.
            return if (clazz != typeOfT) {
                context.deserialize(element, clazz)
            } else {
                val gSon = Gson()
                gSon.fromJson<ChatStatement>(element, clazz) as T
            }
        }
    }

    // guesses the statement class from its "type" field when no class name was stored
    private fun getClassByJson(jsonObject: JsonObject): String {

            val prim = jsonObject.get("type") as? JsonPrimitive

            // "normal", "2", "3" and "carousel" map to StatementResponse. Any other value, a
            // missing "type" field or a non-primitive one gives ChatStatement.
            return when (prim?.asString) {

                "normal", "2", "3",
                "carousel" -> StatementResponse::class.java.name
                else -> ChatStatement::class.java.name
            }
    }
}
