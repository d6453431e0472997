/*
 * Holds one form field, either read from a live-chat reply or built by the app, together with the
 * value the visitor enters. The JSON constructor reads each entry through text, which
 * FormFieldOption uses as well, so absent entries become null. Options are read in order, and the
 * one marked default is remembered.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.bold.boldchat.visitor.api.json.JSONArray;
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a live-chat form: its key, type, label, value, whether it is required, and the
 * options of a select or radio field.
 */
public class FormField {
    private final String key;
    private final FormFieldType type;
    private String label;
    /**
     * Set by the app; Chat sends it under the field's key when the form is submitted.
     */
    private String value;
    private boolean required;
    private boolean multiLine;
    private boolean departmentStatusVisible;
    private final List<FormFieldOption> options = new ArrayList<>();
    private FormFieldOption defaultOption;
    /**
     * This one is read from JSON. The error branding key, validation error and heading below are
     * set only through their setters.
     */
    private String labelBrandingKey;
    private String errorBrandingKey;
    private String validationError;
    private String additionalHeading;

    /**
     * A field built this way starts with no value and no options, is not required, and is
     * single-line.
     */
    public FormField(FormFieldType type, String key, String label) {
        this.type = type;
        this.key = key;
        this.label = label;
    }

    public FormField(JSONObject json) {
        // An unknown or missing Type becomes Text.
        this(FormFieldType.from(text(json, "Type")), text(json, "Key"), text(json, "Label"));
        value = text(json, "Value");
        required = json.optBoolean("Required");
        multiLine = json.optBoolean("MultiLine");
        departmentStatusVisible = json.optBoolean("ShowDepartmentStatus");
        labelBrandingKey = text(json, "LabelBrandingKey");
        JSONArray array = json.optJSONArray("Options");
        // With no Options array, the list stays empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            FormFieldOption option = new FormFieldOption(array.optJSONObject(i));
            options.add(option);
            // If several options are marked default, the last one wins.
            if (option.isDefault()) defaultOption = option;
        }
    }

    /** A missing or null entry reads as null, not as the text "null". */
    static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    public String getKey() { return key; }

    public FormFieldType getType() { return type; }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public boolean isRequired() { return required; }

    public boolean isMultiLine() { return multiLine; }

    public boolean isDepartmentStatusVisible() { return departmentStatusVisible; }

    /**
     * This returns the field's own list, not a copy, so changes to it reach this field.
     */
    public List<FormFieldOption> getOptions() { return options; }

    public FormFieldOption getDefaultOption() { return defaultOption; }

    public String getLabelBrandingKey() { return labelBrandingKey; }

    public String getErrorBrandingKey() { return errorBrandingKey; }

    public void setErrorBrandingKey(String errorBrandingKey) { this.errorBrandingKey = errorBrandingKey; }

    public String getValidationError() { return validationError; }

    public void setValidationError(String validationError) { this.validationError = validationError; }

    public String getAdditionalHeading() { return additionalHeading; }

    public void setAdditionalHeading(String additionalHeading) { this.additionalHeading = additionalHeading; }
}
