/*
 * Holds a Property together with three string fields: lifecycle, confidence and statement id. The
 * static strings are names shared by callers; they are not final, so any code can reassign them.
 */
package com.welrolix.nanoengine;

public class Entity extends Property {

    public static  String TOPIC = "topic";
    public static  String NUMBER = "number";
    public static  String DURATION = "duration";
    public static  String TEXT = "text";
    public static  String DATE = "date";
    public static String STATEMENT="statement";
    public static String PERSISTENT="persistent";
    private String confidence;
    private String lifecycle;
    private String statementId;

    /**
     * lifecycle comes first and confidence last; property, value and type go to Property.
     * statementId stays null until setStatementId is called.
     */
    public Entity(String lifecycle, String property, String value, String type, String confidence) {
        super(property, value, type);
        this.lifecycle = lifecycle;
        this.confidence = confidence;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getStatementId() {
        return statementId;
    }

    public void setStatementId(String statementId) {
        this.statementId = statementId;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
    }

}
