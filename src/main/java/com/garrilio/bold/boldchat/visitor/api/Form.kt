/*
 * Keeps form fields in a map by field key, taken either from a given map or from a JSON object's
 * Fields array.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONArray
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

open class Form @JvmOverloads constructor(var formFieldsByKey: MutableMap<String, FormField>? = null) {

    /**
     * Copies the map values into a new list, or gives an empty list while the map is null.
     */
    val formFields: List<FormField>
        get() = formFieldsByKey?.values?.toMutableList() ?: mutableListOf<FormField>()

    fun getFormField(key: String?): FormField? = formFieldsByKey?.get(key)

    /**
     * Replaces any field with the same key, and has no effect while the map is null.
     */
    fun updateField(formField: FormField) {
        formFieldsByKey?.put(formField.key, formField)
    }

    open val trackPrefix: String?
        get() = null

    /**
     * Constructs a new form, filling all appropriate fields from the given `json`.
     *
     * @param json  The form json.
     */
    protected constructor(json: JSONObject) : this() {
        val fieldsArray: JSONArray? = json.optJSONArray("Fields")

        if (fieldsArray != null) {
            // The map is created only when a Fields array exists, and a later field with a
            // repeated key overwrites the earlier one.
            formFieldsByKey = mutableMapOf()

            for (i in 0 until fieldsArray.length()) {
                val field = FormField(fieldsArray.optJSONObject(i))
                formFieldsByKey?.put(field.key, field)
            }
        }
    }
}
