/*
 * One option of a form field, read from a JSON object in the server's reply.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject;

/**
 * One choice of a select or radio form field, e.g. a department with its availability.
 */
public class FormFieldOption {
    private final String name;
    private final String value;
    private final String nameBrandingKey;
    private final String availableLabel;
    private final boolean available;
    private final boolean isDefault;

    public FormFieldOption(JSONObject json) {
        // Missing or null texts become null through FormField.text.
        name = FormField.text(json, "Name");
        value = FormField.text(json, "Value");
        nameBrandingKey = FormField.text(json, "NameBrandingKey");
        availableLabel = FormField.text(json, "AvailableLabel");
        // A missing Available counts as available; a missing Default counts as not default.
        available = json.optBoolean("Available", true);
        isDefault = json.optBoolean("Default");
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public String getNameBrandingKey() { return nameBrandingKey; }

    public String getAvailableLabel() { return availableLabel; }

    public boolean isAvailable() { return available; }

    /**
     * FormField makes the last option marked default its default option.
     */
    public boolean isDefault() { return isDefault; }
}
