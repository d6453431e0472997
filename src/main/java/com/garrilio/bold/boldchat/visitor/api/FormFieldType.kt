package com.garrilio.bold.boldchat.visitor.api

enum class FormFieldType {
    Text, Email, Phone, Select, Radio, Rating;

    companion object {
        /**
         * Matches the name ignoring case; anything else is a Text field.
         */
        @JvmStatic
        fun from(name: String?): FormFieldType = values().find { it.name.equals(name, true) } ?: Text
    }
}
