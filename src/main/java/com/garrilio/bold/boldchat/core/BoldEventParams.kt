package com.garrilio.bold.boldchat.core

import com.welrolix.sdkcore.model.EventParams

internal class BoldEventParams(trackKey: String): EventParams(trackKey) {

    /**
     * Each property reads and writes its value through the EventParams params delegate.
     */
    var queueLength by getParamsDelegate()

    var fieldNumber by getParamsDelegate()

    var selectedLanguage by getParamsDelegate()
}
