package com.welrolix.nanoengine.model.configuration

const val TAG = "ConversationSettings"
const val DefaultFeedbackTimeout = 30

const val DefaultSpeechSilenceTimeout = 3

/**
 * Inclusive on both ends: 320 and 640 are both in range.
 */
val ReadmoreThresholdRange = 320..640

val DefaultVoiceSupport = VoiceSupport.HandsFree
