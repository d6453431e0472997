/*
 * Told when a person first appears or their typing changes.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.Typer

interface ChatTyperListener {
    fun onTyperUpdated(typer: Typer)
}
