/*
 * Holds fixed UI configuration: a string-keyed table of feature defaults, gravity-based alignment
 * constants and feedback action codes. Reads of the table go through getDefault, and isEnabled
 * builds on it by falling back to false. getPermissionRequest maps a feature key to the runtime
 * permission it needs.
 */
package com.welrolix.convesationui.structure

import android.Manifest
import android.view.Gravity
import com.welrolix.nanoengine.model.configuration.defaultVoiceSupport
import com.welrolix.nanoengine.model.configuration.readmoreThresholdRange
import com.welrolix.sdkcore.model.StatementScope

class UiConfigurations {

    object FeaturesDefaults {

        const val DefaultDatePattern = "HH:mm"

        /**
         * Keys are matched exactly and mix naming styles. Values are not all Boolean:
         * "HistoryPreLoad" holds 14, and "FetchChatLogRequest" holds a nested map keyed by
         * StatementScope.
         */
        @JvmStatic
        private val FeaturesDefaults : Map<String, Any?> = mapOf(
            "enableMultiRequestsOnLiveAgent" to false,
            "enableOfflineMultiRequests" to true,
            "SpeechRecognition" to defaultVoiceSupport.speechRecognition,
            "VoiceToVoice" to defaultVoiceSupport.vocToVoc,
            "HandsFree" to defaultVoiceSupport.handsFree,
            "VoiceSupport" to defaultVoiceSupport,

            "TimedFeedback" to false,
            "TimedFeedbackTimeout" to 10,
            "InstantFeedback" to false,
            "InstantFeedbackDisplayType" to 1,

            "TimestampDisplay" to true,
            "DatestampDisplay" to true,
            "FloatingDatestamp" to false,
            "askAgent" to true,
            "typingIndication" to true,
            "chatbar" to true,
            "endLiveChatSupport" to true,
            "ChatScroller" to true,

            "HistoryPreLoad" to 14,
            "ReadmoreThreshold" to readmoreThresholdRange.first,
            "file_upload_ftr" to true,
            "file_upload_trigger" to true,
            "Autocomplete" to true,
            "FetchChatLogRequest" to mapOf(
                    StatementScope.BoldScope to true,
                    StatementScope.AsyncScope to true),
            "UserChatLogRequest"  to false)

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T>getDefault(key:String) : T? {
            // The cast to an erased T checks nothing here, so a wrong type fails only where the
            // caller uses the value. Absent keys give null.
            return FeaturesDefaults[key] as T?
        }

        @JvmStatic
        fun isEnabled(key:String) : Boolean {
            // An absent key or a null value gives false. This is meant for keys whose stored value
            // is a Boolean.
            return getDefault(key) ?: false
        }

        @JvmStatic
        fun getPermissionRequest(key:String) : FeaturePermission? {

            // Only "SpeechRecognition" yields a request, for RECORD_AUDIO with request code 0x135.
            // Every other key returns null.
            return when (key) {
                "SpeechRecognition" -> FeaturePermission(
                        key, Manifest.permission.RECORD_AUDIO, 0x135)
                else -> null
            }
        }
    }

    /**
     * START and END are relative, so the side they pick follows the layout direction.
     */
    object StatusbarAlignment {
        const val AlignLTR : Int = Gravity.START
        const val AlignRTL : Int = Gravity.END
    }

    object Alignment {

        const val AlignTop: Int = Gravity.TOP
        const val AlignCenterVertical: Int = Gravity.CENTER_VERTICAL
        const val AlignBottom: Int = Gravity.BOTTOM
        const val AlignCenterHorizontal: Int = Gravity.CENTER_HORIZONTAL
        const val AlignCenter: Int = Gravity.CENTER
        /**
         * The combined values OR a horizontal and a vertical gravity flag into one mask.
         */
        const val AlignTopLTR: Int = Gravity.START or Gravity.TOP
        const val AlignBottomLTR: Int = Gravity.START or Gravity.BOTTOM
        const val AlignTopRTL: Int = Gravity.END or Gravity.TOP
        const val AlignBottomRTL: Int = Gravity.END or Gravity.BOTTOM

        const val AlignStart : Int = Gravity.START
        const val AlignEnd : Int = Gravity.END
    }

    object FeedbackAction {

        /**
         * The default negative action has the same code as
         * NEGATIVE_FEEDBACK_ACTION_INCORRECT_ANSWER.
         */
        const val DEFAULT_NEGATIVE_FEEDBACK_ACTION = "2"

        const val NEGATIVE_FEEDBACK_ACTION_INCORRECT_ANSWER = "2"
        const val NEGATIVE_FEEDBACK_ACTION_INCORRECT_INFORMATION = "4"
        const val NEGATIVE_FEEDBACK_ACTION_IRRELEVENT_ANSWER = "8"

        const val POSITIVE_FEEDBACK_ACTION = "1"
    }
}
