/*
 * Equality check for chatters by name, role and avatar only.
 */
package com.garrilio.async.core

import com.garrilio.core.Chatter

fun Chatter.areEquals(other: Chatter): Boolean {
    return other != null && this.name == other.name && this.role == other.role && this.avatar == other.avatar
}
