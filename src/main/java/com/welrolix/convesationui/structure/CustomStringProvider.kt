package com.welrolix.convesationui.structure

/**
 * Hands out texts by id (chat handlers, element controllers), with format arguments where given.
 */
interface CustomStringProvider {
    fun provide(input: String): String
    fun provide(id: String, vararg formatArgs: String): String
}
