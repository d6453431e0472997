/*
 * Holds six strings, each exposed by a getter with no setter. No method here assigns them, so they
 * stay null unless something outside these methods does.
 */
package com.welrolix.nanoengine.model;

public class NRQuickOptionsPostback {

    private String description;
    private String actionEsc;
    private String name;
    private String buttonText;
    private String channel;
    private String scriptContent;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public String getActionEsc() {
        return actionEsc;
    }

    public String getChannel() {
        return channel;
    }

    public String getButtonText() {
        return buttonText;
    }
}
