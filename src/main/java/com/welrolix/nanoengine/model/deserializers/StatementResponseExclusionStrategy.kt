package com.welrolix.nanoengine.model.deserializers

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse

/**
 * Leaves the request and the error of the live exchange out of a stored answer.
 */
class StatementResponseExclusionStrategy : ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes): Boolean =
        f.declaringClass == StatementResponse::class.java && (f.name == "statementRequest" || f.name == "error")

    override fun shouldSkipClass(clazz: Class<*>?): Boolean = false
}
