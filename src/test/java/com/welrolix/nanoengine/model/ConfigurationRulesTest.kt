/*
 * Checks three things about conversation settings under Robolectric: how NRConfiguration is read
 * from server JSON through ConfigurationDeserializer, how ConversationSettings treats its
 * read-more threshold and voice support levels, and that settings come back the same after a
 * Parcel round trip. Each test builds its input inline and reads results only through the public
 * getters. The parcel test must write, rewind and then read through CREATOR, in that order.
 */
package com.welrolix.nanoengine.model

import android.os.Parcel
import com.google.gson.GsonBuilder
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.configuration.VoiceSupport
import com.welrolix.nanoengine.model.deserializers.ConfigurationDeserializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationRulesTest {

    /**
     * Registering ConfigurationDeserializer makes Gson build NRConfiguration through it, not by
     * matching fields by reflection, so the server keys below go through its rules.
     */
    private fun parse(json: String): NRConfiguration = GsonBuilder()
            .registerTypeAdapter(NRConfiguration::class.java, ConfigurationDeserializer()).create()
            .fromJson(json, NRConfiguration::class.java)

    @Test
    fun serverConfigurationIsReadWithItsRules() {
        // voiceEnabled false is expected to become VoiceSupport.None, and autocompleteEnabled to
        // become the "Autocomplete" feature. readMoreThreshold is read from inside the nested
        // conversationSettings object, not from the top level.
        val config = parse("""{"onloadQuestionId":"-1","voiceEnabled":false,"autocompleteEnabled":true,
            "conversationSettings":{"readMoreThreshold":400}}""")
        // "-1" means no welcome article
        assertNull(config.welcomeArticleId)
        assertEquals(VoiceSupport.None, config.conversationSettings.voiceSettings.voiceSupport)
        assertTrue(config.conversationSettings.isEnabled("Autocomplete"))
        assertEquals(400, config.conversationSettings.getReadmoreThreshold())
        // Any id other than "-1" is kept as the same string.
        assertEquals("1001", parse("""{"onloadQuestionId":"1001"}""").welcomeArticleId)
    }

    @Test
    fun speechSupportAndReadMoreThresholdFollowTheirRanges() {
        val settings = ConversationSettings().speechEnable(true).setReadMoreThreshold(10000)
        // enabling speech keeps the default support, which holds speech recognition
        assertTrue(settings.isEnabled("HandsFree"))
        // Containment goes one way: HandsFree includes SpeechRecognition, but SpeechRecognition
        // does not include HandsFree.
        assertTrue(VoiceSupport.HandsFree.contains(VoiceSupport.SpeechRecognition))
        assertFalse(VoiceSupport.SpeechRecognition.contains(VoiceSupport.HandsFree))
        assertEquals(640, settings.getReadmoreThreshold())
        assertEquals(320, ConversationSettings().setReadMoreThreshold(1).getReadmoreThreshold())
    }

    @Test
    fun settingsSurviveAParcel() {
        val settings = ConversationSettings().timestampConfig(true, TimestampStyle("HH:mm", 12))
                .voiceSettings(VoiceSettings(VoiceSupport.SpeechRecognition, 5))
        settings.feedbackConfiguration(GsonBuilder().create().fromJson("""{"feedbackDisclaimerText":"Be kind",
            "feedbackBoxText":"Tell us more","feedbackBottomText":"Send"}""", FeedbackConfiguration::class.java)
                .apply { dictionary = mutableMapOf("dialogTitle" to "What went wrong?") })
        // Writing leaves the parcel's position at the end of the data, so setDataPosition(0) is
        // needed before createFromParcel. Without it the reader would start past everything that
        // was written.
        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = ConversationSettings.CREATOR.createFromParcel(parcel)
        assertEquals("HH:mm", copy.timestampStyle()?.timePattern)
        assertEquals(12, copy.timestampStyle()?.size)
        // The true passed to timestampConfig is expected to come back as the enabled
        // "TimestampDisplay" feature.
        assertTrue(copy.isEnabled("TimestampDisplay"))
        assertEquals(VoiceSupport.SpeechRecognition, copy.voiceSettings.voiceSupport)
        // The timeout goes in as the Int 5 and is expected back as the Long 5L.
        assertEquals(5L, copy.voiceSettings.endSpeechSilenceTimeout)
        copy.feedbackConfiguration().apply {
            assertEquals(listOf("What went wrong?", "Be kind", "Tell us more", "Send"),
                    listOf(negativeFeedbackQuestion, disclaimerText, feedbackBoxTextHint, submitNegativeButtonText))
        }
    }
}
