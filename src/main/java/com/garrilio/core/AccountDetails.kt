/*
 * Five string properties read and write entries of one shared map; the no-argument constructor
 * presets every key, because reading a missing key throws.
 */
package com.garrilio.core

class AccountDetails(val map:MutableMap<String, Any?>) {

    constructor() : this(mutableMapOf("clientId" to "", "chatId" to "", "accountId" to "", "serverSet" to "", "visitorId" to ""))

    var chatId: String by map
    var accountId: String by map
    var clientId: String by map
    var visitorId: String by map
    var serverSet: String by map
}
