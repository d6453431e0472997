/*
 * A chat message model for Gson. Its text may arrive under any of several JSON names, its scope
 * goes through ScopeSerializer, and each instance gets its own unique id.
 */
package com.welrolix.sdkcore.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.welrolix.sdkcore.utils.SystemUtil

open class ChatStatement @JvmOverloads constructor(@SerializedName(value = "title",
    alternate = arrayOf("text", "answersCaption", "content")) open var text: String = "",
                         var timestamp: Long = SystemUtil.generateTimestamp(),
                         @JsonAdapter(ScopeSerializer::class) var scope :StatementScope = StatementScope.UnknownScope) {

    /**
     * Set at construction, so two otherwise identical statements still have different ids.
     */
    var sId: String = SystemUtil.generateUniqueId()

    companion object {
        // A getter rather than a stored value, so each access returns a new instance with a fresh
        // id and timestamp.
        val empty: ChatStatement
            get() = ChatStatement()
    }
}
