/*
 * Holds one live chat's state and sends its requests, each with the chat's ids, last version and
 * last message sequence. Every successful reply goes through update, which applies the reply's
 * Chat state and calls the listeners. startChat and submitPreChat start a polling loop. Adding a
 * chat or message listener to a connected chat also starts it. The loop repeats getUpdates while
 * such listeners remain and the chat has not ended.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.Typer
import com.garrilio.bold.boldchat.core.Configuration
import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil
import com.garrilio.bold.boldchat.visitor.api.internal.ResultListener
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject
import com.garrilio.core.UnavailableReason
import java.io.IOException
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One live chat of an account. Every reply of the server carries the chat's state ("Chat": times,
 * queue position, typers, the messages after the last one seen, a version); once started, the chat
 * keeps one request waiting for the next change while it has listeners and has not ended.
 */
class Chat internal constructor(val account: Account, json: JSONObject) {

    /**
     * These ids come from the createChat reply and go into every later request.
     */
    val chatID: Long = json.optLong("ChatID")
    val clientID: Long = json.optLong("ClientID")
    val visitorID: Long = json.optLong("VisitorID")

    /**
     * Seconds an unanswered chat waits for an operator; 0 waits for ever.
     */
    val answerTimeout: Long = json.optLong("AnswerTimeout")

    var language: String? = FormField.text(json, "Language")
        private set
    var brandings: MutableMap<String, String>? = json.optJSONObject("Brandings")?.strings()
        private set
    private val settings = json.optJSONObject("ChatWindowSettings")?.strings()
    val configuration: Configuration
        get() = Configuration(brandings, settings)

    var started: Date? = null
        private set
    var answered: Date? = null
        private set
    var ended: Date? = null
        private set
    var endedReason: EndedReason? = null
        private set
    val isEnded: Boolean
        get() = ended != null
    /**
     * True from the first Started date until an end is recorded.
     */
    val isConnected: Boolean
        get() = started != null && ended == null

    /**
     * No reply from the server for longer than ContactTimeout.
     */
    val isTimedOut: Boolean
        get() = System.currentTimeMillis() - lastContact > ContactTimeout

    /**
     * Keyed by person id and filled only by update. It is a concurrent map, so other threads can
     * read it while update writes.
     */
    val typers: MutableMap<Long, Typer> = ConcurrentHashMap()

    var visitorTyping: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                send("visitorTyping", mapOf("Typing" to value), { _, _ -> })
            }
        }

    /**
     * Reset by each successful reply that reaches update. With ContactTimeout at 90 000 ms, a last
     * reply 95 000 ms ago makes isTimedOut true.
     */
    private var lastContact = System.currentTimeMillis()
    /**
     * Replies whose state version is lower than this one are ignored.
     */
    private var version = 0L
    /**
     * Sent as Since; update drops any message whose Seq is at or below it.
     */
    private var lastSeq = 0L
    /**
     * This is -1 until a position is reported, so the first reported position always reaches the
     * queue listeners.
     */
    private var queuePosition = -1
    /**
     * Read and set only under synchronized(this), so at most one polling loop runs.
     */
    private var polling = false
    private val messageIds = AtomicLong()

    /**
     * Copy-on-write lists let listeners be added or removed while update iterates over them.
     */
    private val chatListeners = CopyOnWriteArrayList<ChatListener>()
    private val typerListeners = CopyOnWriteArrayList<ChatTyperListener>()
    private val messageListeners = CopyOnWriteArrayList<ChatMessageListener>()
    private val queueListeners = CopyOnWriteArrayList<ChatQueueListener>()

    /**
     * poll returns at once when a loop is already running, so calling it on every add starts no
     * second loop.
     */
    fun addChatListener(listener: ChatListener) = chatListeners.addIfAbsent(listener).also { if (isConnected) poll() }
    fun removeChatListener(listener: ChatListener) = chatListeners.remove(listener)
    fun addTyperListener(listener: ChatTyperListener) = typerListeners.addIfAbsent(listener)
    fun removeTyperListener(listener: ChatTyperListener) = typerListeners.remove(listener)
    fun addMessageListener(listener: ChatMessageListener) = messageListeners.addIfAbsent(listener).also { if (isConnected) poll() }
    fun removeMessageListener(listener: ChatMessageListener) = messageListeners.remove(listener)
    fun addQueueListener(listener: ChatQueueListener) = queueListeners.addIfAbsent(listener)
    fun removeQueueListener(listener: ChatQueueListener) = queueListeners.remove(listener)

    /**
     * With stateFirst false, onChatStarted runs and polling starts before the reply's state is
     * applied, so the start is reported before any message the reply carries.
     */
    fun startChat(listener: ChatStartListener) = send("startChat", emptyMap(), listener::onChatStartFailed, false) {
        listener.onChatStarted()
        poll()
    }

    /**
     * Keeps the chat alive on the server; closed tells that the visitor's chat window is closed.
     */
    fun pingChat(closed: Boolean, listener: ResultListener?) =
        RequestUtil.send(account, "pingChat", body(mapOf("Closed" to closed)), object : ResultListener {
            // The state is applied before the caller's listener, which may be null.
            override fun success(json: JSONObject?) {
                update(json!!)
                listener?.success(json)
            }

            override fun failure(errorCode: Int, errorMessage: String?, json: JSONObject?) {
                listener?.failure(errorCode, errorMessage, json)
            }

            override fun failure(e: IOException?) {
                listener?.failure(e)
            }
        })

    /**
     * Returns the message's id at once; the message comes back through onMessageAdded once the
     * server has it, and a refusal reaches onChatFatalError.
     */
    fun sendMessage(text: String): Long {
        // Ids rise by at least one and follow the clock. Two sends at clock 1000 get 1000 and
        // 1001, and a later send at clock 1500 gets 1500.
        val id = messageIds.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
        // A refused message reaches every chat listener as a fatal error.
        send("sendMessage", mapOf("MessageID" to id, "Text" to text), { code, message ->
            chatListeners.forEach { it.onChatFatalError(code, message) }
        })
        return id
    }

    fun finishChat(reason: EndedReason, listener: ChatFinishedListener) {
        // On success this runs after the reply's state is applied; on failure it runs with null.
        // In both cases the chat ends locally, and an end the server already reported is kept.
        val finished = { json: JSONObject? ->
            if (ended == null) end(Date(), reason)
            listener.onChatFinished(this, json?.optJSONObject("PostChat")?.let(::PostChat))
        }
        // A failure passes null, so the listener gets no post-chat form.
        send("finishChat", mapOf("EndedReason" to reason.name), { _, _ -> finished(null) }, succeeded = finished)
    }

    fun getUnavailableForm(reason: UnavailableReason, listener: ChatUnavailableFormListener) =
        send("getUnavailableForm", mapOf("Reason" to reason.name), { code, message ->
            listener.onChatUnavailableFailed(reason, code, message)
        }) { json -> listener.onChatUnavailable(reason, json.optJSONObject("Form")?.let(::UnavailableForm), this) }

    /**
     * The server starts the chat once it has the pre-chat answers.
     */
    fun submitPreChat(form: PreChat, listener: ChatStartListener) =
        send("submitPreChat", mapOf("Data" to form.data()), listener::onChatStartFailed, false) {
            listener.onChatStarted()
            poll()
        }

    fun submitPostChat(form: PostChat, listener: PostChatSubmitListener) =
        send("submitPostChat", mapOf("Data" to form.data()), { code, message ->
            listener.onPostChatSubmitFailed(form, code, message)
        }) { listener.onPostChatSubmitted(form) }

    fun submitUnavailableEmail(form: UnavailableForm, listener: ChatUnavailableFormListener) =
        send("submitUnavailableEmail", mapOf("Data" to form.data()), { code, message ->
            listener.onUnavailableSubmissionResult(code, message)
        }) { listener.onUnavailableSubmissionResult() }

    /**
     * The caller's listener is used directly, so this reply's chat state is not applied.
     */
    fun emailChatHistory(email: String, listener: ResultListener) =
        RequestUtil.send(account, "emailChatHistory", body(mapOf("Email" to email)), listener)

    /**
     * The server answers with the brandings in the new language and, where the chat's forms have
     * a language field, that field.
     */
    fun changeLanguage(language: String, fieldListener: FormFieldChangeListener, languageListener: LanguageChangeListener) =
        send("changeLanguage", mapOf("Language" to language), { _, message ->
            languageListener.onLanguageChangeFailed(message)
        }) { json ->
            json.optJSONObject("Brandings")?.let { brandings = it.strings() }
            // Set from the reply; a reply without Language leaves the language null.
            this.language = FormField.text(json, "Language")
            fieldListener.onFormFieldChange(json.optJSONObject("Field")?.let(::FormField))
            languageListener.onLanguageChange(this.language)
        }

    /**
     * Every chat request carries these four values. With Kotlin's map plus, a key in extra would
     * replace one of them.
     */
    private fun body(extra: Map<String, Any?>) =
        mapOf("ChatID" to chatID, "ClientID" to clientID, "Version" to version, "Since" to lastSeq) + extra

    /**
     * stateFirst = false tells the caller of the start before the state of the started chat.
     */
    private fun send(method: String, extra: Map<String, Any?>, failed: (Int, String) -> Unit,
                     stateFirst: Boolean = true, succeeded: (JSONObject) -> Unit = {}) =
        RequestUtil.send(account, method, body(extra), reply(failed, stateFirst, succeeded))

    /**
     * Both kinds of failure reach failed as (code, message); update and succeeded run only on
     * success.
     */
    private fun reply(failed: (Int, String) -> Unit, stateFirst: Boolean, succeeded: (JSONObject) -> Unit) =
        object : RequestUtil.Reply(failed) {
            override fun success(json: JSONObject?) {
                if (stateFirst) update(json!!)
                succeeded(json!!)
                if (!stateFirst) update(json)
            }
        }

    /**
     * Polling stops once the chat ends or the last chat and message listener is removed.
     */
    private val wantsUpdates get() = !isEnded && (chatListeners.isNotEmpty() || messageListeners.isNotEmpty())

    /**
     * One request at a time waits on the server for the next change of the chat.
     */
    private fun poll() {
        // The check and the set happen under one lock, so two callers cannot both launch a loop.
        synchronized(this) {
            if (polling) return
            polling = true
        }
        RequestUtil.scope.launch {
            while (wantsUpdates) {
                var answered = false
                // call blocks this coroutine until the reply comes. The local answered, which
                // shadows the chat's answered date, is set only by a successful reply, after
                // update.
                RequestUtil.call(account, "getUpdates", body(mapOf("Wait" to PollWait)), reply({ _, _ -> }, true) { answered = true })
                // A failure waits PollRetry, 5 000 ms, before the next try; a success polls again
                // at once.
                if (!answered) delay(PollRetry)
            }
            // The flag is cleared before the recheck, so a listener added meanwhile is not missed.
            // Either its add sees polling false, or this check sees the listener.
            synchronized(this@Chat) { polling = false }
            if (wantsUpdates) poll()
        }
    }

    private fun end(date: Date, reason: EndedReason) {
        ended = date
        endedReason = reason
    }

    /**
     * Applies the chat state of a reply: acceptance before the operator's typing, messages before
     * the end, so listeners see them in the order they happened.
     */
    @Synchronized
    private fun update(json: JSONObject) {
        // Any successful reply counts as contact, even one without Chat state or with an old
        // version.
        lastContact = System.currentTimeMillis()
        val state = json.optJSONObject("Chat") ?: return
        val newVersion = state.optLong("Version")
        // An equal version is applied again; repeated messages are still skipped by Seq below.
        if (newVersion < version) return
        version = newVersion
        started = started ?: state.date("Started")

        val changedTypers = mutableListOf<Typer>()
        state.optJSONArray("Typers")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                val id = item.optLong("PersonID")
                // A new person gets the person type of this entry, and later entries do not change
                // it.
                val typer = typers.getOrPut(id) {
                    Typer(personType(item.optString("PersonType"))).also { it.personID = id }
                }
                val typing = item.optBoolean("Typing")
                // Checked before the name is set, so a typer seen for the first time is reported
                // even when it is not typing.
                if (typer.name.isEmpty() || typer.isTyping != typing) changedTypers += typer
                typer.name = item.optString("Name")
                typer.imageURL = FormField.text(item, "ImageURL")
                typer.isTyping = typing
            }
        }

        // Reported once: after the first Answered date, later ones are ignored.
        if (answered == null) state.date("Answered")?.let {
            answered = it
            chatListeners.forEach { listener -> listener.onChatUpdated(this) }
        }
        changedTypers.forEach { typer -> typerListeners.forEach { it.onTyperUpdated(typer) } }

        // A missing position reads as -1 and is ignored. Positions 3, 3, 2 call the queue
        // listeners twice.
        val position = state.optInt("QueuePosition", -1)
        if (position >= 0 && position != queuePosition) {
            queuePosition = position
            queueListeners.forEach { it.onUpdateQueue(position, state.optBoolean("UnavailableFormEnabled")) }
        }

        state.optJSONArray("Messages")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                // With lastSeq 7 and messages 6, 7 and 8, only 8 is delivered, and lastSeq becomes
                // 8.
                if (item.optLong("Seq") <= lastSeq) continue
                lastSeq = item.optLong("Seq")
                val type = personType(item.optString("PersonType"))
                // System messages, including those of unknown person types, reach onAutoMessage as
                // text only.
                if (type == PersonType.System) {
                    messageListeners.forEach { it.onAutoMessage(item.optString("Text")) }
                } else {
                    val message = Message(item.optLong("MessageID"), type, item.optString("Name"),
                        item.optString("Text"), Date(item.optLong("Created")))
                    messageListeners.forEach { it.onMessageAdded(message) }
                }
            }
        }

        // The chat ends once, so an end already set by finishChat is kept. An unknown EndedReason
        // name becomes Unknown.
        if (ended == null) state.date("Ended")?.let {
            end(it, EndedReason.values().find { reason -> reason.name == state.optString("EndedReason") } ?: EndedReason.Unknown)
            chatListeners.forEach { listener -> listener.onChatUpdated(this) }
        }
    }

    companion object {
        const val ContactTimeout = 90_000L
        private const val PollWait = 20
        private const val PollRetry = 5_000L

        /**
         * Matched ignoring case; any other name, including an empty one, gives System.
         */
        private fun personType(name: String) = PersonType.values().find { it.name.equals(name, true) } ?: PersonType.System

        /**
         * A missing or null entry gives null; otherwise the number is read as epoch milliseconds.
         */
        private fun JSONObject.date(name: String): Date? = if (isNull(name)) null else Date(optLong(name))

        private fun JSONObject.strings(): MutableMap<String, String> =
            keys().asSequence().associateWith { optString(it) }.toMutableMap()

        /**
         * Maps each field's key to its current value; with a repeated key, the last field's value
         * wins.
         */
        private fun Form.data(): Map<String, String?> = formFields.associate { it.key to it.value }
    }
}
