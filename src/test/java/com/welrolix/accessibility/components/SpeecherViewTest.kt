/*
 * Tests SpeecherView's voice input against Robolectric's ShadowSpeechRecognizer.
 * deviceWithRecognizer grants RECORD_AUDIO and registers a recognition service, so a click can
 * start listening; the tests then fire results or errors on the latest shadow recognizer. The
 * listener collects recognised text and error codes, so each test can check what a click led to.
 */
package com.welrolix.accessibility.components

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.TextView
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.sdkcore.utils.NRError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeecherViewTest {

    private val app = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private val errors = mutableListOf<String>()

    /**
     * Errors are stored by their errorCode, which the tests compare with RecognitionErrorCodes
     * values.
     */
    private fun speecher() = SpeecherView(app, null).apply {
        registerListener(object : SpeechedTextListener {
            override fun onResults(text: String) { heard += text }
            override fun onError(error: NRError) { errors += error.errorCode }
        })
    }

    private fun deviceWithRecognizer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Gives the package manager a service for the recognition interface, so the platform finds
        // speech recognition available.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "recognizer"; name = "Recognizer" } })
    }

    @Test
    fun tapListensAndHandsTheRecognisedTextOn() {
        deviceWithRecognizer()
        val output = TextView(app)
        val view = speecher().apply { bindOutputView(output) }

        view.performClick()
        // The result goes under RESULTS_RECOGNITION; its text reaches the listener and is also
        // shown in the bound output view.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("open a ticket"))
        })

        assertEquals(listOf("open a ticket"), heard)
        assertEquals("open a ticket", output.text.toString())
    }

    @Test
    fun withoutRecordAudioTheTapReportsThePermissionError() {
        speecher().performClick()

        assertEquals(listOf(RecognitionErrorCodes.ERROR_PERMISSIONS), errors)
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun recognizerErrorsReachTheListenerAsVoiceCodes() {
        deviceWithRecognizer()
        speecher().performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        // Platform codes are mapped: ERROR_NO_MATCH becomes ERROR_NO_RESULTS and
        // ERROR_INSUFFICIENT_PERMISSIONS becomes ERROR_PERMISSIONS, reported in the order they
        // fired.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        recognizer.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)

        assertEquals(listOf(RecognitionErrorCodes.ERROR_NO_RESULTS, RecognitionErrorCodes.ERROR_PERMISSIONS), errors)
    }
}
