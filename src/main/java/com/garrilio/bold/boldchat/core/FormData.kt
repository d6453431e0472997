/*
 * Base for the pre-chat, post-chat and unavailability forms. It collects the branding keys a form
 * needs, resolves them through BrandingHandler into the strings map, and serves text by key.
 * Subclasses supply the fixed keys through getKeys. Construction adds each field's label, option
 * and error keys when a form is given, and updateBrandings repeats that step with a new map.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context
import android.util.Log

import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldType

abstract class FormData(val chatForm: Form?, brandingMap: Map<String, String>, val context: Context? = null) {
    companion object {
        const val Required = "api#prechat#required"
        const val RequiredError = "api#chat#required_error"
    }

    fun getFields(): List<FormField>? = chatForm?.formFields
    var strings: Map<String, String> = emptyMap()

    // Initialized with the set returned by getKeys(), which is then extended in place
    val brandingKeys: MutableSet<String> by lazy(mutableSetOf<String>()) { getKeys() }

    open fun getIntroMessage(): String = ""
    open fun getSubmitButton(): String = ""

    abstract fun getFormType(): String

    /**
     * Called from the base constructor through brandingKeys, so it must not rely on subclass
     * state. It must return a new set on each call, because updateBrandings clears brandingKeys
     * before adding this result again.
     */
    abstract fun getKeys(): MutableSet<String>

    init {
        chatForm?.let { fetchFields(brandingMap) }
    }

    protected fun fetchFields(brandingMap: Map<String, String>) {
        getFields()?.forEach { field ->
            brandingKeys.addNotEmpty(field.labelBrandingKey)
            field.options?.forEach { option -> brandingKeys.addNotEmpty(option.nameBrandingKey) }
            // Each field's error key is chosen by its type and written back onto the field. For
            // example, a Phone field gets api#phone#error.
            val error = when (field.type) {
                FormFieldType.Email -> "api#email#error"
                FormFieldType.Phone -> "api#phone#error"
                else -> "api#input#error"
            }
            field.errorBrandingKey = error
            brandingKeys.addNotEmpty(field.errorBrandingKey)
        }

        strings = BrandingHandler.fetchBrandedValues(brandingKeys, brandingMap, context)
    }

    fun logFormBrandings(): String {
        val message = buildString {
            append("\n############################################\n")
            append("\n>>> Form strings: <<<\n\n")
            append(strings.map { "[key:${it.key}, string:${it.value}]" }.joinToString("\n"))
            append("\n\n############################################\n")
        }
        Log.i(getFormType(), message)
        return message
    }

    /**
     * A missing key is logged and the key itself is returned, so getString("api#chat#close") with
     * no entry yields api#chat#close.
     */
    fun getString(id: String): String = strings[id] ?:
    run {
        Log.w("Branding", "BR>BR>BR> branding string is not available for $id")
        id
    }

    fun updateField(field: FormField) {
        chatForm?.updateField(field)
    }

    /**
     * Unlike init, this calls fetchFields even when there is no form, so the fixed keys are still
     * resolved against the new map.
     */
    fun updateBrandings(brandings: Map<String, String>) = apply {
        brandingKeys.apply {
            clear()
            addAll(getKeys())
        }

        fetchFields(brandings)
    }
}
