/*
 * Declares the contract for chat settings, which holds only the text-to-speech configuration.
 */
package com.welrolix.convesationui.structure.providers

import com.welrolix.convesationui.structure.components.TTSConfig

interface ChatConfiguration {
    val ttsConfig: TTSConfig
}
