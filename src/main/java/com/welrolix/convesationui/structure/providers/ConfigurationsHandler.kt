/*
 * Holds the chat configuration, loads it from a pluggable source and answers the engine's and UI's
 * configuration queries from it. fetchConfigurations stores the completion listener and asks the
 * factory for a source for the account. On success it replaces the stored configuration with the
 * fetched one and merges in the settings set beforehand. Both success and error end in
 * onConfigurationResponse, which notifies the listener. Until a fetch succeeds, the getters read a
 * default NRConfiguration. Two private helpers install a custom connect routine on the HTTP
 * request classes.
 */
package com.welrolix.convesationui.structure.providers

import android.content.Context
import android.util.Log
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.model.configuration.ChatConfigurationProvider
import com.welrolix.nanoengine.model.configuration.ConfigurationLoaded
import com.welrolix.nanoengine.model.configuration.ConfigurationSourceFactory
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import com.welrolix.nanoengine.model.configuration.DatestampFormatFactory
import com.welrolix.nanoengine.model.configuration.FeedbackFtr
import com.welrolix.nanoengine.model.configuration.StyleConfig
import com.welrolix.nanoengine.model.configuration.TimestampStyle
import com.welrolix.nanoengine.model.configuration.VoiceSettings
import com.welrolix.nanoengine.model.conversation.statement.StatementResponse
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnResponse
import com.welrolix.convesationui.structure.components.TTSConfig
import com.welrolix.sdkcore.utils.getError
import com.welrolix.sdkcore.utils.network.MultipartRequest
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.network.read
import com.welrolix.sdkcore.utils.toNRError

internal class ConfigurationsHandler : ChatConfigurationProvider, UIConfigurationProvider {

    internal var baseSettings: ConversationSettings? = null

    /**
     * Set anew by each fetchConfigurations call, so only the most recent caller's listener is
     * notified.
     */
    private var configurationLoaded: ConfigurationLoaded? = null

    /**
     * When this is null, or create returns null, no fetch starts and the listener is never called.
     */
    var configurationSourceFactory: ConfigurationSourceFactory? = null

    /**
     * Starts as a default NRConfiguration, so the getters return values before any fetch
     * completes.
     */
    private var configuration: NRConfiguration = NRConfiguration()

    fun conversationSettings(): ConversationSettings = configuration.conversationSettings

    /**
     * Values written here before a fetch survive a successful fetch, because the fetched settings
     * are merged with them through applyOther.
     */
    internal fun setConversationSettings(value: ConversationSettings) {
        configuration.conversationSettings = value
    }

    fun fetchConfigurations(account: AccountInfo, configurationLoaded: ConfigurationLoaded?) {
        Log.d("ConfigurationsHandler", "> Fetching Configurations...")
        this.configurationLoaded = configurationLoaded
        configurationSourceFactory?.create(account)?.fetchConfiguration(object : OnResponse<NRConfiguration> {

            override fun onResponse(response: NRConfiguration) {
                // Captured before the response replaces the configuration, so these earlier
                // settings can still be merged in.
                val baseSettings = this@ConfigurationsHandler.configuration.conversationSettings

                // the fetched settings are merged with the settings that were set before fetching
                response.apply {
                    this@ConfigurationsHandler.configuration = this
                    // Must follow the assignment above: it writes the merged settings into the
                    // newly stored response.
                    this@ConfigurationsHandler.configuration.conversationSettings = this.conversationSettings.applyOther(baseSettings)
                    this.eventTrackingSamplingLevel = this@ConfigurationsHandler.configuration.eventTrackingSamplingLevel
                    // A non-null requestTimeout becomes HttpRequest's process-wide default
                    // timeout.
                    this@ConfigurationsHandler.configuration.requestTimeout?.also { HttpRequest.defaultTimeout = it.toLong() }
                }
                onConfigurationResponse(DataStructure(this@ConfigurationsHandler.configuration))
            }
            override fun onError(error: NRError) {
                Log.e("ConfigurationsHandler", "!!! Configurations fetched with error. $error")
                // The current configuration is passed along with the error, so the stored
                // configuration stays unchanged and the listener receives the error.
                onConfigurationResponse(DataStructure(this@ConfigurationsHandler.configuration, error))
            }
        })
    }

    fun onConfigurationResponse(result: DataStructure<NRConfiguration>) {
        // Keeps the previous configuration when the result carries no data.
        configuration = result.data ?: configuration
        result.error?.also { Log.e("ConfigurationsHandler", "failed to load configurations: ${it.reason}") }
        // The Boolean reports only whether the result carried data; the error is passed to the
        // listener separately.
        configurationLoaded?.onComplete(DataStructure(result.data != null, result.error))
    }

    /**
     * Delegates to the current settings, so the answer can change once a fetch replaces them.
     */
    override fun isEnabled(name: String, defaultStatus: Boolean, scope: StatementScope?): Boolean {
        return conversationSettings().isEnabled(name, defaultStatus, scope)
    }

    override fun textStyle(): StyleConfig = conversationSettings().textStyleConfig

    override fun timeStampStyle(): TimestampStyle? = conversationSettings().timestampStyle()

    override fun getEventTrackingSamplingLevel(): Float? = configuration.eventTrackingSamplingLevel

    override fun getKbLanguageCode() = configuration.kbLanguageCode

    override fun getTextInputHint(): String? = configuration.initialText

    /**
     * Returns the first non-empty FAQ group as a statement response, or null when there are no
     * groups or all of them are empty.
     */
    override fun getFAQs(): StatementResponse? = configuration.faqGroups?.takeIf { it.isNotEmpty() }?.firstOrNull { !it.isEmpty() }?.toStatementResponse()

    override fun getWelcomeArticleId(): String? = configuration.welcomeArticleId

    override val readmoreThreshold: Int get() = conversationSettings().getReadmoreThreshold()

    override val feedbackConfig: FeedbackFtr? get() = conversationSettings().feedback

    /**
     * Uses the settings' factory when one is set, otherwise the interface default for the context.
     */
    override fun datestampFormatFactory(context: Context?): DatestampFormatFactory = conversationSettings().datestampFormatFactory
        ?: super<UIConfigurationProvider>.datestampFormatFactory(context)

    override val ttsConfig get() = configuration.ttsConfig

    override val voiceSettings: VoiceSettings? get() = conversationSettings().voiceSettings
}

/**
 * Created on first read, then returned for every NRConfiguration through the ttsConfig extension
 * below, so all configurations share one TTSConfig.
 */
private val ttsConfigLazy: TTSConfig by lazy { TTSConfig() }

val NRConfiguration.ttsConfig: TTSConfig
        get() = ttsConfigLazy

/**
 * Installs a connect routine on MultipartRequest. It configures the connection from the request,
 * writes the body and reads the reply. Any Exception or OutOfMemoryError becomes an error Response
 * instead of propagating.
 */
private fun testOverrideMultipartConnect() {
    MultipartRequest.overrideConnect = { request ->
        Log.w("override", "overriding connect")
        try {
            with (request) {
                getConnection()?.run {

                    // Splits the request timeout 30/70 between connecting and reading; a timeout
                    // of 10000 gives 3000 and 7000, with fractions dropped by toInt.
                    connectTimeout = (timeout * 0.3).toInt()
                    readTimeout = (timeout * 0.7).toInt()
                    requestMethod = method

                    headers?.forEach { (key: String, value: String) ->
                        setRequestProperty(key, value)
                    }

                    request.write(this, body)

                    //response
                    val errorStream = getError()
                    // The body is read only when getError returns null; otherwise the response
                    // data is null and the error is carried in the Response.
                    val response = if (errorStream == null) read() else null

                    Response(request, response, getConnection()?.getError())
                }
            } ?: Response(request, null, null)
        } catch (e: Exception) {
            Response(request, null, e.toNRError())
        } catch (ofm: OutOfMemoryError) {
            Response(request, null, ofm.toNRError())
        }
    }
}

/**
 * The same routine as the multipart helper above, installed on HttpRequest instead.
 */
private fun testOverrideRequestConnect() {
    HttpRequest.overrideConnect = { request ->
        Log.w("override", "overriding connect")
        try {
            with (request) {
                getConnection()?.run {

                    connectTimeout = (timeout * 0.3).toInt()
                    readTimeout = (timeout * 0.7).toInt()
                    requestMethod = method

                    headers?.forEach { (key: String, value: String) ->
                        setRequestProperty(key, value)
                    }

                    request.write(this, body)

                    //response
                    val errorStream = getError()
                    val response = if (errorStream == null) read() else null

                    Response(request, response, getConnection()?.getError())
                }
            } ?: Response(request, null, null)
        } catch (e: Exception) {
            Response(request, null, e.toNRError())
        } catch (ofm: OutOfMemoryError) {
            Response(request, null, ofm.toNRError())
        }
    }
}
