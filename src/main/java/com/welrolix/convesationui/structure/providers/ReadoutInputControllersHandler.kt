/*
 * Input controller handler that also holds a settable end-of-speech silence timeout.
 */
package com.welrolix.convesationui.structure.providers

interface ReadoutInputControllersHandler : InputControllersHandler {
    var endSpeechSilenceTimeout: Int
}
