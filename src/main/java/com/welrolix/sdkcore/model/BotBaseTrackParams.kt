/*
 * Track parameters for bot sessions. Each non-null value is stored and added to the base URI as a
 * query parameter, and null assignments are ignored.
 */
package com.welrolix.sdkcore.model

class BotBaseTrackParams: BaseTrackParams() {

    var kbName: String? = null
       set(value) {
           // A null value leaves both the field and the URI unchanged.
           if (value != null) {
               field = value
               getBaseUri()?.appendQueryParameter("kbName", value)
           }
       }

    var accountName: String? = null
        set(value) {
            if (value != null) {
                field = value
                getBaseUri()?.appendQueryParameter("accountName", value)
            }
        }
}
