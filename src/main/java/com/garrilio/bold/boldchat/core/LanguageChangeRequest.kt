/*
 * Mutable pair of a target language and the FormData tied to it.
 */
package com.garrilio.bold.boldchat.core

open class LanguageChangeRequest(var language: String,
                                          var formData: FormData?)
