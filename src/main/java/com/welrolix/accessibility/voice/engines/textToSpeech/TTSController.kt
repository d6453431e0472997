/*
 * Contract for a speech engine; read, stop and clear do nothing by default, and isSpeaking returns
 * false.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

interface TTSController: TTSConfigProvider {
    var serviceListener: TTSServiceListener?
    var parser: AsyncParser?
    var isActive: Boolean

    fun read(data: Any?) {}

    fun stop() {}

    fun isSpeaking() : Boolean? = false

    fun clear() {}
}
