/*
 * Drives the chat's voice features end to end under Robolectric. A stub bot server gives the
 * answers, shadowed speech recognition and text-to-speech stand in for the device, and helpers
 * walk the view tree to find the mic, the input and the answers. Each test first calls device() to
 * register the services, permission and language. It then opens the chat through the sample host
 * app or through ChatController with a chosen VoiceSupport, and waits until the input is enabled.
 * Questions go in through say() or hear(), which fire the latest recogniser's callbacks and then
 * idle the main looper, so each assertion sees the state after the posted work has run.
 */
package com.welrolix.convesationui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sdk.common.BasicActivity
import com.welrolix.convesationui.structure.components.ReadRequest
import com.welrolix.convesationui.structure.components.TTSReadAlterProvider
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.convesationui.structure.providers.ttsConfig
import com.welrolix.convesationui.views.SendView
import com.welrolix.convesationui.views.StatefulSpeecherView
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.bot.BotAccount
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import stubs.bot.BotServer
import java.time.Duration
import java.util.Locale
import testing.waitUntil

/** The device's text-to-speech service also answers which languages it speaks. */
@Implements(TextToSpeech::class)
class SpeakingDeviceTextToSpeech : ShadowTextToSpeech() {
    /**
     * A null locale is answered with LANG_NOT_SUPPORTED rather than being handed to the shadow's
     * own setLanguage.
     */
    @Implementation
    override fun setLanguage(locale: Locale?): Int = locale?.let { super.setLanguage(it) } ?: TextToSpeech.LANG_NOT_SUPPORTED

    /**
     * Only France is reported as available, matching the single language that device() marks as
     * available.
     */
    @Implementation
    protected fun getAvailableLanguages(): Set<Locale> = setOf(Locale.FRANCE)
}

/**
 * Every TextToSpeech created in these tests is backed by SpeakingDeviceTextToSpeech.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingDeviceTextToSpeech::class])
class VoiceChatTest {

    /**
     * Each test instance starts its own bot server when the class is constructed, and stop() shuts
     * it down after the test.
     */
    private val server = BotServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: FragmentActivity
    /**
     * Set by the load listener in openChat. It stays null until the controller has delivered the
     * chat fragment.
     */
    private var fragment: Fragment? = null
    /**
     * Read anew on each use, so it follows whichever activity sample() or openChat() assigned
     * last.
     */
    private val screen get() = activity.window.decorView

    @After
    fun stop() = server.stop()

    /**
     * Polls the condition every 100 ms.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(Duration.ofMillis(100), condition = condition)

    /**
     * Depth-first list of the root and all its descendants, root first. A null root gives an empty
     * list.
     */
    private fun views(view: View? = screen): List<View> =
        listOfNotNull(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * EditTexts are skipped, so text typed or dictated into the input never counts as an answer
     * shown on screen.
     */
    private fun shown(text: String) = views().any { it is TextView && it !is EditText && it.isShown && it.text.contains(text) }

    /**
     * Null when no StatefulSpeecherView is shown. Tests use this to check that no mic is offered.
     */
    private fun mic() = views().filterIsInstance<StatefulSpeecherView>().firstOrNull { it.isShown }

    private fun input() = views().filterIsInstance<EditText>().first()

    private fun send() = views().filterIsInstance<SendView>().first().altSend.performClick()

    /**
     * Sets up the fake device. The TTS service and the French language are always registered,
     * while the recogniser service and the RECORD_AUDIO grant can be switched off per test.
     */
    private fun device(recognizer: Boolean = true, recordAudio: Boolean = true) {
        // Registers a ResolveInfo for the intent action, so package manager queries for that
        // action find a service in package "device".
        fun service(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "device"; name = action } })
        if (recognizer) service(RecognitionService.SERVICE_INTERFACE)
        service(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        if (recordAudio) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** The sample host app with the bot account; its voice support comes from the bot's configuration. */
    private fun sample(): BasicActivity {
        val intent = Intent(app, BasicActivity::class.java).putExtra("apiKey", "key")
            .putExtra("account", "acme").putExtra("kb", "help").putExtra("host", server.host)
        return Robolectric.buildActivity(BasicActivity::class.java, intent).setup().get().also { activity = it }
    }

    /** The input opens once the welcome answer and the FAQs are in. */
    private fun waitForChat() = waitFor { views().any { it is EditText && it.isEnabled } }

    /**
     * Builds the chat without the sample app, with the given VoiceSupport and an optional
     * read-alter provider. It waits for the load callback, then adds the fragment with commitNow
     * so it is attached before waitForChat looks for the input.
     */
    private fun openChat(support: VoiceSupport, alter: TTSReadAlterProvider? = null) {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val account = BotAccount("key", "acme", "help").apply { host = server.host }
        ChatController.Builder(activity)
            .conversationSettings(ConversationSettings().voiceSettings(VoiceSettings(support)))
            .apply { alter?.let { ttsReadAlterProvider(it) } }
            .build(account, object : ChatLoadedListener {
                override fun onComplete(result: ChatLoadResponse) { fragment = result.fragment }
            })
        waitFor { fragment != null }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment!!).commitNow()
        waitForChat()
    }

    /** Taps the mic and lets the device's recogniser hear [question]. */
    private fun say(question: String) {
        // Fails with a NullPointerException if no mic is shown.
        mic()!!.performClick()
        // Runs the work posted by the click first, so the recogniser exists before hear() fetches
        // the latest one.
        shadowOf(Looper.getMainLooper()).idle()
        hear(question)
    }

    /** The device's recogniser, listening, hears [question]. */
    private fun hear(question: String) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).apply {
            // The recogniser reports that it is ready, then returns a single candidate, the
            // question, under RESULTS_RECOGNITION.
            triggerOnReadyForSpeech(Bundle())
            triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(question)) })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fetches the last TextToSpeech instance on every call, so it always reflects the instance
     * created most recently.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun spokenQuestionIsSentAsVoiceAfterTheSilenceAndAnswered() {
        device()
        sample()
        waitForChat()

        // The recognised text is first placed in the input, and 3 seconds of main-looper time then
        // pass with no further speech.
        say("how do I reset my password")
        assertEquals("how do I reset my password", input().text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        waitFor { shown("Open Settings, choose Account") }
        // Exactly one question reached the server, and its source was ConversationVoice.
        assertEquals(listOf("ConversationVoice"), server.sources)
    }

    @Test
    fun withSpeechRecognitionOnlyTheSpokenTextWaitsForSendAndIsNotReadOut() {
        device()
        openChat(VoiceSupport.SpeechRecognition)

        say("how do I reset my password")
        // With SpeechRecognition only, 3 seconds of silence send nothing. The statement goes out
        // only on the explicit send().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(emptyList<String>(), server.statements)
        send()

        waitFor { shown("Open Settings, choose Account") }
        // No TextToSpeech instance was ever created, so nothing could have been read out.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun answerToASpokenQuestionIsReadOutWithTheConfiguredVoiceUntilTheSpeakerIsTapped() {
        device()
        // The voice settings are set before the sample app starts, so the chat picks them up when
        // it is created.
        NRConfiguration().ttsConfig.apply { speechRate = 1.5f; pitch = 0.5f; volume = 0.25f; language = Locale.FRANCE }
        sample()
        waitForChat()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        // Keeps the engine's own progress listener so that its onStart can still be forwarded.
        val engine = tts().utteranceProgressListener
        // The device is still reading when the user taps the speaker.
        ReflectionHelpers.setField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mUtteranceProgressListener", object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = engine.onStart(utteranceId)
            override fun onDone(utteranceId: String?) {}
            @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) {}
        })

        say("how do I reset my password")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        waitFor { tts().lastSpokenText != null }
        assertTrue(tts().lastSpokenText, tts().lastSpokenText.contains("Open Settings, choose Account"))
        val params = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        // Rate 1.5f and pitch 0.5f reach the platform as 150 and 50. Volume 0.25f stays a float in
        // the speak() params.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        assertEquals(0.25f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        assertEquals(Locale.FRANCE, tts().currentLanguage)

        // While it reads, the input is closed and the mic is a speaker that stops the read-out.
        assertFalse(tts().isStopped || input().isEnabled)
        // Tapping the mic while the answer is being read stops the TextToSpeech.
        mic()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tts().isStopped)
    }

    @Test
    fun withVoiceToVoiceTheAnswerToASpokenQuestionIsReadOut() {
        device()
        openChat(VoiceSupport.VoiceToVoice)
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)

        say("how do I reset my password")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        waitFor { tts().lastSpokenText != null }
        assertTrue(tts().lastSpokenText, tts().lastSpokenText.contains("Open Settings, choose Account"))
    }

    @Test
    fun theHostsTextIsReadAndTypingStopsAReadOutTheHostStillPrepares() {
        device()
        var hostAnswer: (() -> Unit)? = null
        // The provider holds the callback in hostAnswer instead of calling it, so the test decides
        // when the host's altered text arrives.
        openChat(VoiceSupport.HandsFree, object : TTSReadAlterProvider {
            override fun alter(readRequest: ReadRequest, callback: (ReadRequest) -> Unit) {
                // The host's change prefixes the read text with "Listen: ", which the test later
                // looks for in the spoken text.
                hostAnswer = { callback(readRequest.apply { readoutResult = "Listen: $readoutResult" }) }
            }
        })
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        say("how do I reset my password")
        waitFor { hostAnswer != null }
        hostAnswer!!()
        waitFor { tts().lastSpokenText != null }
        assertTrue(tts().lastSpokenText, tts().lastSpokenText.startsWith("Listen:"))

        // Hands free: the mic listens again once the answer is read.
        hostAnswer = null
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The mic is not tapped again. Per the comment above, it is already listening, so the
        // recogniser only has to hear the question.
        hear("which plans do you offer")
        waitFor { hostAnswer != null }
        // Typing happens while the host is still holding the second answer. The host then answers
        // anyway.
        input().setText("and for teams")
        hostAnswer!!()

        waitFor { shown("We offer three plans.") }
        // The second answer is shown, but only the first was ever spoken.
        assertEquals(1, tts().spokenTextList.size)
    }

    @Test
    fun withoutRecordAudioTheFragmentAsksForItAndNothingListens() {
        device(recordAudio = false)
        openChat(VoiceSupport.HandsFree)

        // Opening the fragment requests RECORD_AUDIO and nothing else, and until then there is no
        // mic and no recogniser.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(mic())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The fragment's permission result handler is called directly with a grant, after which a
        // mic must appear.
        fragment!!.onRequestPermissionsResult(0x135, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mic() != null)
    }

    @Test
    fun withoutARecogniserOnTheDeviceNoMicShows() {
        // Without a registered recognition service no mic is shown, even with HandsFree support.
        device(recognizer = false)
        openChat(VoiceSupport.HandsFree)

        assertNull(mic())
    }
}
