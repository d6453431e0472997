/*
 * Adds a string to a collection only when it is non-null and not blank.
 */
package com.garrilio.bold.boldchat.core

private fun ArrayList<String>.addNotEmpty(str: String?) {
    str?.takeIf { it.isNotBlank() }?.let { add(it) }
}

internal fun MutableSet<String>.addNotEmpty(str: String?) {
    str?.takeIf { it.isNotBlank() }?.let { add(it) }
}
