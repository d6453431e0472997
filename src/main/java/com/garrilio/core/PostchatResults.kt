/*
 * Post-chat form results that add a transcript flag and a transcript email.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.NRError

internal class PostchatResults(error: NRError? = null) : FormResults("PostChatForm", error) {

    var transcriptForm: Boolean = false
    var transcriptEmail: String? = null

}
