package com.welrolix.nanoengine;

/**
 * A named value of a given type, as sent to the bot (see Entity).
 */
public class Property {

    private String property;
    private String value;
    private String type;

    public Property(String property, String value, String type) {
        this.property = property;
        this.value = value;
        this.type = type;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
