/*
 * Given the language field from changeLanguage, or null when none.
 */
package com.garrilio.bold.boldchat.visitor.api

interface FormFieldChangeListener {
    fun onFormFieldChange(change: FormField?)
}
