/*
 * Bridges a live chat session from the garrilio BoldChat library to the app's handler event
 * stream. The handler creates and starts the session, forwards outgoing text and uploads to it,
 * and receives its listener callbacks, turning them into state, message, status, operator, queue
 * and error events through passEvent. Outgoing statements wait in sentMessages, keyed by the id
 * the session returns, until the session echoes that id back. The Context is held weakly, so
 * startChat needs a live context, and a newer one can replace it through a "state" event.
 */
package com.welrolix.convesationui.bold

import android.content.Context
import android.util.Log
import android.util.Xml
import com.garrilio.bold.BoldChat
import com.garrilio.bold.BoldChatListener
import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.core.UserTranscriptRequest
import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.bold.boldchat.visitor.api.PersonType
import com.garrilio.core.AccountEvent
import com.garrilio.core.Chatter
import com.garrilio.core.ErrorEvent
import com.garrilio.core.FileUploadInfo
import com.garrilio.core.FormResults
import com.garrilio.core.InQueueEvent
import com.garrilio.core.LiveSession
import com.garrilio.core.MessageEvent
import com.garrilio.core.OperatorEvent
import com.garrilio.core.StateEvent
import com.garrilio.core.StatusEvent
import com.garrilio.core.SubmissionResultsEvent
import com.garrilio.core.UploadEvent
import com.garrilio.core.UploadResult
import com.garrilio.core.UserEvent
import com.garrilio.core.parseErrorCode
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.structure.UiConfigurations
import com.welrolix.convesationui.structure.handlers.BaseChatHandler
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.nanoengine.model.configuration.ConfigurationProvider
import com.welrolix.nanoengine.model.conversation.statement.AutoOutgoingStatement
import com.welrolix.nanoengine.model.conversation.statement.IncomingStatement
import com.welrolix.sdkcore.model.ChatStatement
import com.welrolix.sdkcore.model.StatementScope
import com.welrolix.sdkcore.model.SystemStatement
import com.welrolix.sdkcore.utils.Event
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.log
import com.welrolix.sdkcore.utils.weakRef
import java.io.StringReader
import java.lang.ref.WeakReference
import kotlin.reflect.KMutableProperty
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class BoldChatHandler(context: Context, var account: BoldAccount): BaseChatHandler(), BoldChatListener {

    private var boldChat: BoldChat? = null

    override lateinit var configurationProvider: ConfigurationProvider

    private var wContext : WeakReference<Context?> = context.weakRef()

    /**
     * Pending outgoing statements keyed by the stringified id from postMessage; entries leave when
     * the echo arrives in messageReceived, or are cleared on chat end or destruct.
     */
    private val sentMessages = mutableMapOf<String?, ChatStatement>()

    override val scope: StatementScope
        get() = StatementScope.BoldScope

    override fun startChat(accountInfo: AccountInfo?) {
        // Incoming account info is merged into the account before the session is built, so
        // visitorInfo below sees it.
        accountInfo?.let { account.update(it) }

        wContext.get()?.run {
            // Only the first call builds and prepares a session; later calls restart the existing
            // one.
            if (boldChat == null) {

                boldChat = BoldChat().apply {
                    visitorInfo = account.info
                    wListener = this@BoldChatHandler.weakRef()

                    // The return in the catch leaves startChat from inside apply, so the
                    // assignment to boldChat never happens and it stays null; the next startChat
                    // tries to prepare again.
                    try {
                        prepare(
                            this@run, account.apiKey,
                            mapOf(
                                "IncludeBrandingValues" to "true",
                                "IncludeLayeredBrandingValues" to "true",
                                "IncludeChatWindowSettings" to "true",
                                "Secured" to LiveSession.getSecuredInfo(visitorInfo).orEmpty()
                            )
                        )
                    } catch (e: IllegalStateException) {
                        Log.e(TAG_BoldChatHandler, "failed to create bold session")
                        passEvent(ErrorEvent("chat_start_error",
                            "Failed to create chat session, check provided apiKey."))
                        return
                    }
                    // Reached only after prepare succeeded with the apiKey and the branding and
                    // settings options.
                    start()
                }

            } else {
                boldChat?.start()
            }
        } ?: kotlin.run {
            passEvent(ErrorEvent("context_not_valid",
                    "Context in not available, can't start chat"))
        }

    }

    override fun endChat(forceClose: Boolean) {
        // With forceClose the session's weak listener is cleared first, so callbacks fired while
        // ending no longer reach this handler.
        if (forceClose) boldChat?.wListener?.clear()
        boldChat?.end()
    }

    override fun destruct() {
        super.destruct()

        Log.d(TAG_BoldChatHandler,":destruct")

        sentMessages.clear()
        boldChat?.destruct()
    }

    override fun post(message: ChatStatement) {
        // status 2 once posted to an active chat, -3 when there is no active chat
        passEvent(StatusEvent(message.sId, if (boldChat?.isChatActive == true) {
            // The key is the string form of the returned id, so a null id is stored under "null".
            sentMessages["${boldChat?.postMessage(message.text)}"] = message
                2
            } else {
                -3
            },
            message
        ))
    }

    /**
     * The session reports visitor-side messages here, including echoes of our own posts.
     */
    override fun messageReceived(messageId: String, message: String, timestamp: Long, sender: String) {
        // An id found in sentMessages is an echo of a post, so it is marked status 1 instead of
        // being shown again.
        sentMessages.remove(messageId)?.let {
            passEvent(StatusEvent(it.sId, 1, it))

        } ?:{

            // Text that parses as markup is dropped; other text becomes an automatic outgoing
            // statement, marked status 1 once the MessageEvent callback runs.
            message.takeIf { !it.isHtml() }?.let { msg ->
                val statement = AutoOutgoingStatement(msg, timestamp, scope)

                passEvent(MessageEvent(statement) {
                    passEvent(StatusEvent(statement.sId, 1, statement))
                }
                )
            }

        }.invoke()
    }

    override fun chatCreated(formData: PreChatData?) {
        passStateEvent("created", formData)
    }

    override fun chatStarted() {
        // chatStarted is true only between the started callback and an unavailable or ended
        // callback.
        chatStarted = true
        passStateEvent("started")
    }

    override fun chatAccepted(timestamp: Long, operator: Chatter) {
        passStateEvent("accepted", operator)
    }

    override fun chatUnavailable(formData: UnavailabilityData?) {
        chatStarted = false
        passStateEvent("Unavailable", formData)
    }

    override fun chatEnded(formData: PostChatData?) {
        chatStarted = false
        // Pending posts are dropped so a late echo after the chat ends is handled as a new
        // message.
        sentMessages.clear()
        passStateEvent("ending", formData)
    }

    override fun error(code: Int, message: String?, data: Any?) {
        // An NRError carried in data is passed on as it is; otherwise an error is built from the
        // numeric code with "live_chat_error" passed in, plus the message and raw data.
        val event: Event? = (data as? NRError)?.let {
            ErrorEvent(it)
        }

        passEvent(event ?: ErrorEvent(parseErrorCode(code, "live_chat_error"), message, data))
    }

    override fun operatorTyping(isTyping: Boolean) {
        Log.d(TAG_BoldChatHandler, "got operatorTyping event [$isTyping]")
        passEvent(OperatorEvent("operator_typing", scope, isTyping))
    }

    override fun operatorChanged(chatter: Chatter) {
        passEvent(OperatorEvent( "operator_changed" , scope, chatter))
    }

    override fun messageArrived(messageId: String, message: String, timestamp: Long, sender: String) {

        Log.d(TAG_BoldChatHandler, "messageArrived{$messageId:$sender:${message.log()}}")

        // Only the System person type yields a SystemStatement; any other sender, operator or bot,
        // yields an IncomingStatement.
        val statement: ChatStatement = if (sender == PersonType.System.toString()) {
            SystemStatement()
        } else {
            IncomingStatement()
        }.apply {
            sId = messageId
            text = message
            this.timestamp = timestamp
            scope = StatementScope.BoldScope
        }

        passEvent(MessageEvent(statement))
    }

    override fun visitorInfoUpdated() {
        passEvent(AccountEvent(account))
    }

    fun submitForm(form: Form) {
        boldChat?.submitForm(form)
    }

    override fun formSubmissionResult(submissionData: FormResults) {
        listener?.handleEvent(
            "data",
            SubmissionResultsEvent(
                SubmissionResultsEvent.SubmissionType.fromFormType(submissionData.formType),
                submissionData
            )
        )
    }

    override fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) {
        passEvent(InQueueEvent(position, unavailableFormEnabled, StatementScope.BoldScope))
    }

    fun getBranding(brandingKey: String, fallback: String?) : String {
        // With no session, or no branding value, the key itself is returned as the text.
        return boldChat?.getBranding(brandingKey, fallback) ?: brandingKey
    }

    /**
     * The result comes from three layers: the UI default, then the session setting, then
     * configurationProvider with the final say. For "file_upload_ftr" the default is read,
     * replaced by the session's "EnableFileTransfer" setting if one exists, then passed to the
     * provider.
     */
    override fun isEnabled(featureName: String) : Boolean {

        // settingsKey is never null; features without a session setting get an empty key and skip
        // the lookup.
        var settingsKey: String?  = when(featureName){
            "file_upload_ftr" -> "EnableFileTransfer"
            "UserChatLogRequest" -> "ShowTranscriptButton"
            else -> ""
        }
        var isOn: Boolean = UiConfigurations.FeaturesDefaults.isEnabled(featureName)
        settingsKey?.takeIf { it.isNotEmpty() }?.let { key ->
            boldChat?.getSetting(key, isOn)?.let { isOn = it }
        }
        return configurationProvider.isEnabled(featureName, isOn)
    }

    override fun handleEvent(name: String, event: Event) {
        when (name) {
            "user_action" -> {
                // Of user actions only typing reaches the session; all others go to the base
                // handler.
                when ((event as? UserEvent)?.action ){
                    "userTyping" -> boldChat?.handleEvent(name, event)
                    else -> super.handleEvent(name, event)
                }
            }
            "state" -> {
                (event as? StateEvent)?.takeIf {
                        // Other "state" events are ignored here and not passed to the base
                        // handler.
                        it.state == "context_attached_to_chat_window" && it.data is Context
                    }?.let {
                    boldChat?.handleEvent(name, it)
                    // Later startChat calls use the newly attached context.
                    wContext = (it.data as Context).weakRef()
                }
            }
            else -> super.handleEvent(name, event)
        }
    }

    override fun uploadFile(uploadInfo: FileUploadInfo, uploadCompletion: ((UploadResult) -> Unit)?) {
        // Enabled status comes from isEnabled, so the session's EnableFileTransfer setting and the
        // configuration provider both count.
        if (isEnabled("file_upload_ftr")) {
            (uploader?.takeIf { boldChat?.isChatActive ?: false })?.let {
                // The non-null assertion holds because isChatActive was true just above on the
                // same session.
                it.upload(uploadInfo, boldChat!!.sessionInfo(), { progress ->
                    listener?.handleEvent("upload", UploadEvent(progress, uploadInfo))
                }, uploadCompletion ?: {})
            }

        } else {
            Log.e(TAG_BoldChatHandler,
                "!!! Got upload request while feature is disabled. NRError.UploadError is passed.")

            listener?.handleEvent("error",
                ErrorEvent(NRError("upload_error", "illegal_state_error",
                    "Got upload request while feature is disabled.")))
        }
    }

    override fun changeLanguage(request: LanguageChangeRequest, callback: ((LanguageChangeResult) -> Unit)?) {
        boldChat?.changeLanguage(request, callback)
    }

    fun userTranscriptRequest(callback: (UserTranscriptRequest) -> Unit) {
        boldChat?.userTranscriptRequest(callback)
    }

    override val isLiveChat: Boolean get() = true
    override fun chatCreated() = super.chatCreated()

    companion object {

        const val TAG_BoldChatHandler = "BoldChatHandler"
        // One parser instance is built on first use and reused; setInput resets it for each
        // string.
        private val xmlParser: XmlPullParser by lazy {
            Xml.newPullParser()
        }

        // any text the parser can step into without an exception counts as markup
        fun String.isHtml() : Boolean {
            return try {
                this.let {
                    xmlParser.setInput(StringReader(it))
                    // Only an XmlPullParserException counts as not markup; other exception types
                    // propagate to the caller.
                    xmlParser.next()
                    xmlParser.eventType
                    true
                }
            } catch (e: XmlPullParserException) {
                false
            }

        }
    }
}

// sets the "extra" property through reflection, if the class declares a mutable one
private fun FileUploadInfo.extra(extra: Any?) {
    try {

        // Only the first member named "extra" is tried; if it is not mutable or the call fails,
        // the object is left as it was, since every exception is ignored.
        this::class.members.firstOrNull {
            it.name == "extra"
        }.let {
           (it as? KMutableProperty<*>)
        }?.let {
            it.setter.let {
                it.call(this, extra)
            }
        }
    } catch (e: Exception) {}
}
