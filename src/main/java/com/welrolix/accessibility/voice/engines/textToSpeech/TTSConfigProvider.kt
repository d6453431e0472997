package com.welrolix.accessibility.voice.engines.textToSpeech

import java.util.Locale

/**
 * The read-out settings a TTS engine speaks with; null means not set.
 */
interface TTSConfigProvider {
    var speechRate: Float?
    var pitch: Float?
    var volume: Float?
    var language: Locale?
}
