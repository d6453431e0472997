package com.welrolix.nanoengine.model.coremodel;

import java.util.Map;

/**
 * Common base of options and channels: a text to show, and whether the channel rules (channel
 * type to enabled) let it show.
 */
public abstract class ChannelsBase {

    public abstract boolean isEnabled(Map<Integer, Boolean> channelRules);

    public abstract String getText();
}
