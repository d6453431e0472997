package com.welrolix.nanoengine.model.configuration

/**
 * Levels of voice support, each holding the features of the ones before it: speech recognition
 * into the input, then voice to voice (answers read out) and hands free.
 */
enum class VoiceSupport(val speechRecognition: Boolean, val vocToVoc: Boolean, val handsFree: Boolean) {
    None(false, false, false),
    SpeechRecognition(true, false, false),
    VoiceToVoice(true, true, false),
    HandsFree(true, true, true);

    /**
     * True when every feature of [other] is part of this support.
     */
    fun contains(other: VoiceSupport) = (speechRecognition || !other.speechRecognition) &&
            (vocToVoc || !other.vocToVoc) && (handsFree || !other.handsFree)
}
