/*
 * Told the chat's new language, possibly null, or why changing failed.
 */
package com.garrilio.bold.boldchat.visitor.api

interface LanguageChangeListener {
    fun onLanguageChange(language: String?)
    fun onLanguageChangeFailed(error: String?)
}
