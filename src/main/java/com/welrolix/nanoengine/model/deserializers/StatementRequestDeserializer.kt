/*
 * Chooses the concrete request class by content: an object containing a "postback" key becomes a
 * PostbackRequest, and anything else becomes the requested type. A plain Gson with no registered
 * adapters does the parsing, so the call never recurses back into this deserializer.
 */
package com.welrolix.nanoengine.model.deserializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.welrolix.nanoengine.model.conversation.statement.PostbackRequest
import com.welrolix.nanoengine.model.conversation.statement.StatementRequest
import java.lang.reflect.Type

class StatementRequestDeserializer : JsonDeserializer<StatementRequest> {

    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): StatementRequest {

        // asJsonObject throws when the element is not an object.
        val type = if(json.asJsonObject?.has("postback") == true)
            PostbackRequest::class.java
            else typeOfT

        return Gson().fromJson(json, type)
    }
}
