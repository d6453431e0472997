/*
 * Exposes voice settings and feature-switch lookup; the two-argument isEnabled calls the scoped
 * form with a null scope.
 */
package com.welrolix.nanoengine.model.configuration

import com.welrolix.sdkcore.model.StatementScope

interface ConfigurationProvider {
    val voiceSettings: VoiceSettings?

    fun isEnabled(name:String, defaultStatus:Boolean) = isEnabled(name, defaultStatus, null)
    fun isEnabled(name:String, defaultStatus:Boolean, scope: StatementScope? = null):Boolean
}
