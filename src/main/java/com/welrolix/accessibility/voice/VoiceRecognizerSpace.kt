/*
 * Holds the shared log tag, availability error names and request code 309 for the audio record
 * permission.
 */
package com.welrolix.accessibility.voice

object VoiceRecognizerSpace {

    const val VoiceRecognizerTag = "VoiceRecognition"

    //Error codes
    const val VOICE_RECOGNITION_NOT_AVAILABLE = "VOICE_RECOGNITION_NOT_AVAILABLE"
    const val TEXT_TO_VOICE_NOT_AVAILABLE = "TEXT_TO_VOICE_NOT_AVAILABLE"
    const val AUDIO_RECORD_PERMISSION_CODE = 309
}
