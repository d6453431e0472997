/*
 * Holds conversation feature switches as nullable fields, where null means "not set" so that
 * isEnabled falls back to the caller's default. Builder-style setters return this so that calls
 * can be chained. isEnabled maps a feature name string to one stored or derived flag.
 * writeToParcel and the protected constructor must handle the same fields in the same order, with
 * each nullable scalar written as a presence int followed by its value. applyOther merges another
 * instance into this one by reflection, copying only the values that the other instance has set.
 */
package com.welrolix.nanoengine.model.configuration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.welrolix.nanoengine.CustomTextsConfig
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.notNull
import kotlin.jvm.JvmStatic
import kotlin.jvm.javaPrimitiveType
import kotlin.jvm.kotlin

const val TAG = "ConversationSettings"
const val DefaultFeedbackTimeout = 30

const val DefaultSpeechSilenceTimeout = 3

/**
 * Allowed span for the read-more threshold; setReadMoreThreshold clamps into it, and its first
 * value, 320, is the fallback when no threshold is set.
 */
val readmoreThresholdRange = 320..640

/**
 * speechEnable starts from this value when speech is turned on.
 */
val defaultVoiceSupport = VoiceSupport.HandsFree

/**
 * Use this class to configure specific features and settings for your conversation.
 */
class ConversationSettings() : Parcelable {

    private var timestamp: TimestampFtr = TimestampFtr()
    private var datestampFtr = DatestampFtr()
    var feedback = FeedbackFtr()
    var voiceSettings = VoiceSettings()
    private var chatScroller = ChatScrollerFtr()
    /**
     * Only enableAutocompleteSupport assigns it from outside the class; null lets
     * isEnabled("Autocomplete") return the caller's default.
     */
    var autocompleteEnabled: Boolean? = null
        private set

    var textStyleConfig: StyleConfig = StyleConfig.empty()

    var customTextsConfig: CustomTextsConfig = CustomTextsConfig()

    private var offlineSettings: OfflineSettings = OfflineSettings()

    /**
     * Per-scope chat log request switches; a scope with no entry counts as disabled in
     * isChatLogRequestEnabled.
     */
    internal var chatLogRequestEnalability: MutableMap<StatementScope, Boolean> = mutableMapOf()

    private var typingIndication: Boolean? = null

    private var endLiveChatSupport: Boolean? = null

    private var chatbarDisplay: Boolean? = null

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated(message = "No longer in use")
    private var uploadDisplay: Boolean? = null

    @Expose
    @SerializedName("requireAPIKey")
    internal var requireAPIKey: Boolean? = null

    @Expose
    @SerializedName("askAgent")
    private var askAgent: Boolean? = null

    private var enableMultiRequestsOnLiveAgent: Boolean? = null

    private var readMoreThreshold: Int? = null

    /**
     * Stays null until requestTimeout(Long) sets it; it is parceled with its own presence flag.
     */
    var requestTimeout: Long? = null

    @Deprecated(
            "Was replaced with ConversationSettings.enableMultiRequestsOnLiveAgent",
            ReplaceWith("ConversationSettings.enableMultiRequestsOnLiveAgent(enable:Boolean)", "com.welrolix.nanoengine.model.configuration.ConversationSettings"),
            DeprecationLevel.ERROR
    )
    /**
     * The meaning is inverted: hold = true stores false for multiple requests on live agent, and
     * hold = false stores true.
     */
    fun shouldHoldOnLiveAgentRequest(hold: Boolean): ConversationSettings {
        enableMultiRequestsOnLiveAgent = !hold

        return this
    }

    fun enableMultiRequestsOnLiveAgent(enable: Boolean): ConversationSettings {
        this.enableMultiRequestsOnLiveAgent = enable

        return this
    }

    /**
     * For example, 100 becomes 320, 700 becomes 640 and 500 is kept as it is.
     */
    fun setReadMoreThreshold(threshold: Int?): ConversationSettings {
        // values outside the allowed range are clamped to its bounds; null leaves the current value
        threshold?.run {
            readMoreThreshold = this.takeIf { readmoreThresholdRange.contains(this) } ?: when {
                this < readmoreThresholdRange.first -> readmoreThresholdRange.first
                else -> readmoreThresholdRange.last
            }
        }

        return this
    }

    /**
     * Returns 320, the start of the range, while no threshold has been set.
     */
    fun getReadmoreThreshold(): Int =
            readMoreThreshold ?: readmoreThresholdRange.first

    fun enableOfflineMultiRequests(enable: Boolean): ConversationSettings {
        this.offlineSettings.enableMultiRequest = enable

        return this
    }

    /**
     * Sets both the flag and the style together; there is no way here to change one without the
     * other.
     */
    fun timestampConfig(enabled: Boolean, timestampStyle: TimestampStyle): ConversationSettings {
        timestamp.apply {
            this.enabled = enabled
            this.style = timestampStyle
        }
        return this
    }

    /**
     * A null factory keeps whichever factory was set before, so turning datestamps off and on
     * again does not lose a custom format.
     */
    fun datestamp(enable: Boolean, datestampFactory: DatestampFormatFactory? = null): ConversationSettings {
        datestampFtr.enabled = enable
        if (datestampFactory != null) {
            datestampFtr.datestampFormatFactory = datestampFactory
        }

        return this
    }

    /**
     * This takes effect in isEnabled only while datestamp display is set; see the
     * FloatingDatestamp case.
     */
    fun enableFloatingDatestamp(enabled: Boolean): ConversationSettings {
        datestampFtr.enableFloatingDatestamp = enabled

        return this
    }

    val datestampFormatFactory: DatestampFormatFactory?
        get() = datestampFtr.datestampFormatFactory

    private val isDatestampEnabled: Boolean?
        get() = datestampFtr.enabled

    private val isFloatingDatestampEnabled: Boolean?
        get() = datestampFtr.enableFloatingDatestamp

    fun textStyleConfig(styleConfig: StyleConfig): ConversationSettings {
        textStyleConfig = styleConfig
        return this
    }

    /**
     * instantFeedback is stored as enabled && instantFeedback, so disabling feedback also clears
     * instant feedback; feedbackEnable(false, true) stores false for both.
     */
    internal fun feedbackEnable(enabled: Boolean, instantFeedback: Boolean = false): ConversationSettings {

        feedback.apply {
            this.enabled = enabled
            this.instantFeedback = enabled && instantFeedback
        }
        return this
    }

    internal fun feedbackConfiguration(feedbackConfiguration: FeedbackConfiguration) {
        feedback.feedbackConfig = feedbackConfiguration
    }

    internal fun feedbackConfiguration() = feedback.feedbackConfig

    fun disableFeedback(): ConversationSettings {
        return feedbackEnable(false)
    }

    fun feedbackTimeout(timeout: Int): ConversationSettings {
        feedback.timeout = timeout

        return this
    }

    private fun isTimedFeedbackEnabled(): Boolean? {
        return feedback.isTimedFeedbackEnabled()
    }

    private fun isInstantFeedbackEnabled(): Boolean? {
        return feedback.isInstantFeedbackEnabled()
    }

    /**
     * Returns 30 when no timeout has been set.
     */
    fun feedbackTimeout(): Int {
        return feedback.timeout
                ?: 30
    }

    fun feedbackText(): String {
        return feedback.feedbackText
                ?: ""
    }

    /**
     * Logs FeedbackFtr's fields and then its FeedbackConfiguration; a reflection failure reaches
     * the caller as IllegalAccessException.
     */
    @Throws(IllegalAccessException::class)
    fun logFeedbackFeature() {
        feedback.logFeatureConfigurations()
    }

    /**
     * When enabled, HandsFree is used if its speechRecognition flag is true, otherwise
     * SpeechRecognition; when disabled, voiceSupport becomes None. In every case the previous
     * voiceSupport is replaced.
     */
    fun speechEnable(enabled: Boolean): ConversationSettings {
        voiceSettings.apply {
            voiceSupport = if (enabled) {
                defaultVoiceSupport.run {
                    speechRecognition.takeIf { it }?.let { this } ?: VoiceSupport.SpeechRecognition
                }
            } else VoiceSupport.None
        }

        return this
    }

    /**
     * Replaces the whole object, so its endSpeechSilenceTimeout replaces the current one as well.
     */
    fun voiceSettings(voiceSettings: VoiceSettings): ConversationSettings {
        this.voiceSettings = voiceSettings

        return this
    }

    /**
     * Only the enabled flag changes; any delta already set is kept.
     */
    fun chatScroller(enabled: Boolean): ConversationSettings {

        chatScroller.enabled = enabled
        return this
    }

    private val isTimestampEnabled: Boolean?
        get() = timestamp.enabled

    fun timestampStyle(): TimestampStyle? {
        return timestamp.style
    }

    /**
     * Disable live chatbar display / support.
     */
    fun disableLiveChatbar(): ConversationSettings {
        // Only false can be stored through this method; while the field is null,
        // isEnabled("chatbar") returns the caller's default.
        this.chatbarDisplay = false

        return this
    }

    /**
     * Disable end live chat support.
     */
    fun disableEndLiveChatSupport(): ConversationSettings {
        // As with the chatbar, only false can be set; unset falls back to the caller's default.
        this.endLiveChatSupport = false

        return this
    }

    /**
     * Display autocomplete suggestions in the chatbar as you type your query.
     */
    fun enableAutocompleteSupport(enable: Boolean): ConversationSettings {
        this.autocompleteEnabled = enable

        return this

    }

    @Deprecated(
            message = "Upload icon display is no longer configured by this method. Please use `ChatInputUIProvider.uiConfig.showUpload` property instead",
            replaceWith = ReplaceWith("ChatInputUIProvider.uiConfig.showUpload"),
            level = DeprecationLevel.ERROR
    )
    fun displayUploadIndication(display: Boolean): ConversationSettings {
        this.uploadDisplay = display

        return this
    }

    /**
     * With putIfPresent = false an existing entry wins: if scope already maps to true,
     * enableChatLogRequest(scope, false, false) changes nothing, while an absent scope is still
     * added.
     */
    @JvmOverloads
    fun enableChatLogRequest(forScope: StatementScope, enable: Boolean, putIfPresent: Boolean = true): ConversationSettings {

        if (putIfPresent || !chatLogRequestEnalability.containsKey(forScope)) {
            chatLogRequestEnalability[forScope] = enable
        }

        return this
    }

    /**
     * An absent scope gives false here, whereas isEnabled("FetchChatLogRequest", d, scope) gives d
     * for the same case.
     */
    fun isChatLogRequestEnabled(forScope: StatementScope): Boolean {

        return chatLogRequestEnalability[forScope] ?: false
    }

    fun requestTimeout(timeout: Long): ConversationSettings {

        this.requestTimeout = timeout

        return this
    }

    fun enableLiveAgent(enable: Boolean): ConversationSettings {
        this.askAgent = enable

        return this
    }

    fun disableTypingIndication(): ConversationSettings {
        this.typingIndication = false

        return this
    }

    /**
     * Each known name reads one stored value and falls back to defaultStatus when that value is
     * null. Names are matched exactly and case-sensitively, so "Chatbar" would reach the else
     * branch.
     */
    fun isEnabled(name: String, defaultStatus: Boolean = false, scope: StatementScope? = null): Boolean {
        return when (name) {
            "VoiceToVoice" -> voiceSettings.voiceSupport?.vocToVoc ?: defaultStatus
            "SpeechRecognition" -> voiceSettings.voiceSupport?.speechRecognition
                    ?: defaultStatus
            "HandsFree" -> voiceSettings.voiceSupport?.handsFree ?: defaultStatus
            "TimedFeedback" -> isTimedFeedbackEnabled() ?: defaultStatus
            "InstantFeedback" -> isInstantFeedbackEnabled() ?: defaultStatus
            "TimestampDisplay" -> isTimestampEnabled ?: defaultStatus
            "DatestampDisplay" -> isDatestampEnabled ?: defaultStatus
            "FloatingDatestamp" -> {
                // When datestamp display is set, the result is true only if floating datestamps
                // are explicitly true; datestamp true with floating null gives false, not
                // defaultStatus. When datestamp display is unset, defaultStatus is returned.
                isDatestampEnabled?.let {
                    it and (isFloatingDatestampEnabled == true)
                } ?: defaultStatus
            }
            "ChatScroller" -> chatScroller.enabled ?: defaultStatus
            "Autocomplete" -> autocompleteEnabled ?: defaultStatus
            "chatbar" -> chatbarDisplay ?: defaultStatus
            "endLiveChatSupport" -> endLiveChatSupport ?: defaultStatus
            "file_upload_trigger" -> uploadDisplay ?: defaultStatus
            "askAgent" -> askAgent ?: defaultStatus
            "typingIndication" -> typingIndication ?: defaultStatus
            "enableOfflineMultiRequests" -> offlineSettings.enableMultiRequest
                    ?: defaultStatus
            "enableMultiRequestsOnLiveAgent" -> enableMultiRequestsOnLiveAgent
                    ?: defaultStatus
            "FetchChatLogRequest" -> scope?.let { chatLogRequestEnalability[it] }
                    ?: defaultStatus
            else -> {
                // An unknown name is not an error; it logs a warning and returns the caller's
                // default.
                Log.w("ConversationSettings", "checking enalability of unrecognized feature: $name")
                defaultStatus
            }
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Each nullable scalar is an int
     * flag (0 means null) followed by a readValue of that type.
     */
    protected constructor(parcel: Parcel) : this() {
        requireAPIKey = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        askAgent = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        typingIndication = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        chatbarDisplay = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        endLiveChatSupport = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        uploadDisplay = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        enableMultiRequestsOnLiveAgent = if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean
        readMoreThreshold = if (parcel.readInt() == 0) null else parcel.readValue(Int::class.java.classLoader) as Int

        // The nested objects are always written non-null, hence the !! here; each is rebuilt by
        // its own CREATOR.
        feedback = parcel.readParcelable(FeedbackFtr::class.java.classLoader)!!
        voiceSettings = parcel.readParcelable(VoiceSettings::class.java.classLoader)!!
        chatScroller = parcel.readParcelable(ChatScrollerFtr::class.java.classLoader)!!
        timestamp = parcel.readParcelable(TimestampFtr::class.java.classLoader)!!
        textStyleConfig = parcel.readParcelable(StyleConfig::class.java.classLoader)!!
        datestampFtr = parcel.readParcelable(DatestampFtr::class.java.classLoader)!!
        // Only OfflineSettings' enableMultiRequest flag is stored, so a new OfflineSettings is
        // built around it.
        offlineSettings = OfflineSettings(if (parcel.readInt() == 0) null else parcel.readValue(Boolean::class.java.classLoader) as Boolean)
        requestTimeout = if (parcel.readInt() == 0) null else parcel.readValue(Long::class.java.classLoader) as Long
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * customTextsConfig, autocompleteEnabled and chatLogRequestEnalability are not written, so an
     * instance read back holds their initial values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (requireAPIKey == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(requireAPIKey)
        }
        if (askAgent == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(askAgent)
        }
        if (typingIndication == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(typingIndication)
        }
        if (chatbarDisplay == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(chatbarDisplay)
        }
        if (endLiveChatSupport == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(endLiveChatSupport)
        }
        if (uploadDisplay == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(uploadDisplay)
        }
        if (enableMultiRequestsOnLiveAgent == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(enableMultiRequestsOnLiveAgent)
        }
        if (readMoreThreshold == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeValue(readMoreThreshold)
        }

        // The nested objects follow the scalars. Moving any write here needs the same move in the
        // parcel constructor, or every later read is shifted.
        dest.writeParcelable(feedback, flags)
        dest.writeParcelable(voiceSettings, flags)
        dest.writeParcelable(chatScroller, flags)
        dest.writeParcelable(timestamp, flags)
        dest.writeParcelable(textStyleConfig, flags)
        dest.writeParcelable(datestampFtr, flags)
        // The offline flag is written unwrapped rather than as a nested Parcelable.
        if (offlineSettings.enableMultiRequest == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(offlineSettings.enableMultiRequest)
        }
        if (requestTimeout == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeValue(requestTimeout)
        }
    }

    /**
     * Updates this ConversationSettings instance with values from the [otherSettings] object
     *
     * @param otherSettings The settings to reference
     */
    fun applyOther(otherSettings: ConversationSettings): ConversationSettings {

        // A fresh instance supplies the default values that the primitive branch compares against.
        val defaultSettings = ConversationSettings()
        // Covers every field declared on the class, private ones included. Each value is
        // dispatched on its runtime type, so a null field value falls to the else branch.
        val settingsValues = otherSettings.javaClass.declaredFields
        try {
            for (field in settingsValues) {

                val defaultValue = field[defaultSettings]
                val otherValue = field[otherSettings]

                when (otherValue) {
                    is TimestampFtr -> {
                        otherValue.enabled?.apply {
                            timestamp.enabled = this
                        }
                        otherValue.style.takeIf { it != TimestampStyle.empty() }?.let {
                            timestamp.style = it
                        }
                    }
                    is StyleConfig -> {
                        (otherValue.takeIf { it != StyleConfig.empty() })?.let {
                            // The other config replaces this one only when it differs from
                            // StyleConfig.empty().
                            textStyleConfig = it
                        }
                    }
                    is FeedbackFtr -> {
                        // Each non-null scalar overwrites this instance's value, so an unset value
                        // in the other instance never clears one set here.
                        otherValue.enabled?.apply {
                            feedback.enabled = this
                        }
                        otherValue.instantFeedback?.apply {
                            feedback.instantFeedback = this
                        }
                        otherValue.timeout?.apply {
                            feedback.timeout = this
                        }
                        otherValue.feedbackText?.apply {
                            feedback.feedbackText = this
                        }

                        // feedbackConfig is merged through its own applyOther rather than
                        // replaced.
                        feedback.feedbackConfig.applyOther(otherValue.feedbackConfig)
                    }
                    is VoiceSettings -> {
                        // voiceSupport and the silence timeout are copied independently, each only
                        // when non-null.
                        otherValue.voiceSupport?.apply {
                            voiceSettings.voiceSupport = this
                        }
                        otherValue.endSpeechSilenceTimeout?.apply {
                            voiceSettings.endSpeechSilenceTimeout = this
                        }
                    }
                    is ChatScrollerFtr -> {
                        // Only enabled is merged; delta is left untouched.
                        otherValue.enabled.notNull { chatScroller.enabled = it }
                    }
                    is DatestampFtr -> otherValue.run {
                        enabled?.let { datestampFtr.enabled = it }
                        enableFloatingDatestamp?.let { datestampFtr.enableFloatingDatestamp = it }
                        datestampFormatFactory?.let { datestampFtr.datestampFormatFactory = it }
                    }
                    is OfflineSettings -> otherValue.run {
                        otherValue.enableMultiRequest?.let {
                            offlineSettings.enableMultiRequest = it
                        }
                    }
                    is MutableMap<*, *> ->
                        otherValue.entries.forEach {
                            it.value?.let { value ->
                                chatLogRequestEnalability[it.key as? StatementScope ?: return@forEach] = value as Boolean
                            }
                        }
                    else -> {
                        // javaPrimitiveType is non-null for both primitives and their boxed
                        // wrappers, so nullable Boolean, Int and Long fields such as askAgent or
                        // requestTimeout qualify, while String or object fields do not.
                        try {
                            // only primitive values that differ from the defaults are copied
                            if (field.type.kotlin.javaPrimitiveType?.isPrimitive == true) {
                                // For example, other.requestTimeout = 5000 with the default null
                                // is copied. An IllegalAccessException from set is swallowed and
                                // leaves that field unchanged.
                                if (otherValue != null && otherValue != defaultValue) {
                                    field.set(this, otherValue)
                                }
                            }
                        } catch (e: IllegalAccessException) {
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
        // Any other exception ends the loop early; fields merged before it stay merged and this is
        // still returned.
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConversationSettings> = object : Parcelable.Creator<ConversationSettings> {
            override fun createFromParcel(source: Parcel): ConversationSettings {
                return ConversationSettings(source)
            }

            override fun newArray(size: Int): Array<ConversationSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    object UnitTesting {
        @JvmStatic
        fun csIntentBroadcastTest(context: Context, action: String) {
            val intent = Intent(action)
            intent.putExtra("settings", ConversationSettings().apply { timestamp = TimestampFtr(false, TimestampStyle("xx", 12)) })
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    intent?.let {
                        val settings = it.extras!!.get("settings") as ConversationSettings

                        Log.d("ConversationSettings", "testing passing CS over intent")
                    }

                }

            }
        }
    }
}
