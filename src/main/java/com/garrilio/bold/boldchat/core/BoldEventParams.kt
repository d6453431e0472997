/*
 * Event parameters that add queue length, field number and selected language as nullable strings,
 * each held through paramsDelegate.
 */
package com.garrilio.bold.boldchat.core

import com.welrolix.sdkcore.model.EventParams

internal class BoldEventParams(trackKey: String): EventParams(trackKey) {

    var queueLength: String? by paramsDelegate

    var fieldNumber: String? by paramsDelegate

    var selectedLanguage: String? by paramsDelegate
}
