/*
 * Wraps an optional EmailData form and an optional NRError in the shared DataStructure container.
 */
package com.garrilio.bold.boldchat.core

import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

class UserTranscriptRequest(emailForm: EmailData? = null, error: NRError? = null) : DataStructure<EmailData>(emailForm, error)
