/*
 * Form subtype built from an optional key-to-field map, which defaults to none.
 */
package com.garrilio.bold.boldchat.visitor.api

class EmailForm @JvmOverloads constructor(fields: MutableMap<String, FormField>? = null) : Form(fields)
