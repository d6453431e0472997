/*
 * Checks that TTSEngine runs text through its parser before speaking it, and that it passes the
 * configured speech rate to the platform TextToSpeech. The platform object is Robolectric's
 * shadow, so the test reads the spoken text and the stored parameters straight back from it.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import android.os.Bundle
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TTSEngineTest {

    @Test
    fun readsTheParsedTextAtTheConfiguredRate() {
        val engine = TTSEngine(RuntimeEnvironment.getApplication())
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The init listener is fired by hand with SUCCESS before the engine is set up and asked to
        // read.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        engine.speechRate = 1.5f
        engine.parser = object : AsyncParser {
            override fun parse(data: Any, callback: (String) -> Unit) = callback("Answer: $data")
        }
        engine.isActive = true
        engine.read("your ticket is open")

        assertEquals("Answer: your ticket is open", shadowOf(tts).lastSpokenText)
        // A rate of 1.5f is expected as the int 150, the float times 100. It is read by reflection
        // from the private mParams bundle.
        assertEquals(150, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    }
}
