/*
 * Post-chat form data. It holds the reason the chat ended and resolves the post-chat branding
 * strings. getKeys requests the same thirteen keys listed in PostChatString, and the intro and
 * submit texts come from IntroMessage and Done.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context

import androidx.annotation.StringDef

import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form

import kotlin.annotation.AnnotationRetention

/**
 * With the default null form, the base init skips fetching, so strings stays empty until
 * updateBrandings is called.
 */
class PostChatData(val endedReason: EndedReason,
                            chatForm: Form? = null,
                            brandingMap: Map<String, String> = mutableMapOf(),
                            context: Context? = null)
    : FormData(
        chatForm, brandingMap, context) {

    companion object {
        const val TAG_PostChatData = "PostChatData"

        const val IntroMessage = "api#postchat#intro"
        const val Done = "api#postchat#done"
        const val TranscriptEmailed = "api#postchat#emailed"
        /**
         * This key differs from api#email#error, which fetchFields assigns to email fields, so
         * both keys may be requested.
         */
        const val InvalidEmail = "api#email#invalid"
        const val InvalidInput = "api#input#error"
        const val InvalidPhoneNumber = "api#phone#error"
        const val EmailTranscript = "api#chat#email_transcript"
        const val EmailTranscriptPlaceHolder = "api#email_transcript#placeholder"
        const val TranscriptTitle = "api#chat#email"
        const val EmailTranscriptQuestion = "api#email#transcript"
        const val NotLikely = "api#nps_not_likely#placeholder"
        const val ExtremelyLikely = "api#nps_likely#placeholder"
        const val PostchatSubmitted = "api#postchat#submitted"
        const val PostchatSubmittedAndTranscriptEmailed = "api#postchat#submitted_and_emailed"
        const val RecommendAfriend = "api#nps#placeholder"

        @StringDef(IntroMessage,
                Done,
                TranscriptEmailed,
                InvalidEmail,
                InvalidInput,
                InvalidPhoneNumber,
                EmailTranscript,
                EmailTranscriptPlaceHolder,
                TranscriptTitle,
                EmailTranscriptQuestion,
                NotLikely,
                ExtremelyLikely,
                RecommendAfriend)
        @Retention(AnnotationRetention.SOURCE)
        annotation class PostChatString
    }

    /**
     * Returns a new set on every call. Unlike the pre-chat and unavailability lists, it includes
     * neither Required nor RequiredError.
     */
    override fun getKeys() = mutableSetOf(
        IntroMessage,
        Done,
        TranscriptEmailed,
        InvalidEmail,
        InvalidInput,
        InvalidPhoneNumber,
        EmailTranscript,
        EmailTranscriptPlaceHolder,
        TranscriptTitle,
        EmailTranscriptQuestion,
        NotLikely,
        ExtremelyLikely,
        RecommendAfriend)

    /**
     * Yields the branded intro text, or the key itself when it was not resolved.
     */
    override fun getIntroMessage() = getString(IntroMessage)

    override fun getSubmitButton() = getString(Done)

    /**
     * Used as the log tag by logFormBrandings.
     */
    override fun getFormType() = "PostChatForm"
}
