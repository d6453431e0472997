/*
 * Lists statement scopes, each flagged as live or not, and maps exact names back to scopes.
 */
package com.welrolix.sdkcore.model

enum class StatementScope(val isLive: Boolean) {
    NanoBotScope(false), BoldScope(true), AsyncScope(true), HandoverScope(true), UnknownScope(false);

    companion object {

        /**
         * The name UnknownScope, any other string or a different casing all return fallbackScope.
         */
        fun find(name: String, fallbackScope:StatementScope): StatementScope {
            return when(name) {
                "NanoBotScope" -> NanoBotScope
                "AsyncScope" -> AsyncScope
                "HandoverScope" -> HandoverScope
                "BoldScope" -> BoldScope
                else -> fallbackScope
            }
        }

    }
}
