/*
 * Exercises BoldChat against an in-process LiveServer stub reached through
 * ApiFactory.hostOverride, with the INTERNET permission granted in setUp. The recorder stores
 * every listener callback in a per-name blocking queue in events, so await can take the next event
 * of a name with a timeout while callbacks come from other threads; order is kept only within one
 * name. chat() creates, registers and starts a BoldChat, and tearDown destructs all of them before
 * clearing the override and stopping the server. The tests play the operator through server calls
 * such as accept, send, typing, end and setOperators, then check both the callbacks and what the
 * server recorded.
 */
package com.garrilio.bold

import android.Manifest
import android.os.Looper
import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.bold.boldchat.core.PostChatData
import com.garrilio.bold.boldchat.core.PreChatData
import com.garrilio.bold.boldchat.core.UnavailabilityData
import com.garrilio.bold.boldchat.visitor.api.ChatAvailabilityListener
import com.garrilio.bold.boldchat.visitor.api.DepartmentsResponse
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.core.AccountDetails
import com.garrilio.core.BoldLiveUploader
import com.garrilio.core.FileUploadInfo
import com.garrilio.core.UploadResult
import com.garrilio.core.Chatter
import com.garrilio.core.Department
import com.garrilio.core.FormResults
import com.garrilio.core.LiveSession
import com.garrilio.core.UnavailableReason
import com.welrolix.sdkcore.utils.NRError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.live.LiveServer

@RunWith(RobolectricTestRunner::class)
class BoldChatTest {

    private lateinit var server: LiveServer
    /** What the live chat told its host, by event name, in order (a value in a list, as it may be null). */
    private val events = ConcurrentHashMap<String, LinkedBlockingQueue<List<Any?>>>()

    /**
     * Wraps the value in a one-element list because LinkedBlockingQueue refuses null elements;
     * getOrPut on the concurrent map lets the recorder and await create the queue for a name in
     * either order and still share it.
     */
    private fun record(name: String, value: Any? = null) = events.getOrPut(name) { LinkedBlockingQueue() }.add(listOf(value))

    /**
     * Kept in a property because chat() hands it over only as a WeakReference, so this reference
     * keeps it alive for the test.
     */
    private val recorder = object : BoldChatListener {
        override fun chatCreated(formData: PreChatData?) { record("created", formData) }
        override fun chatStarted() { record("started") }
        // Only the position is kept; the unavailable-form flag is dropped.
        override fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) { record("queue", position) }
        override fun chatAccepted(timestamp: Long, operator: Chatter) { record("accepted", operator) }
        override fun operatorTyping(isTyping: Boolean) { record("typing", isTyping) }
        override fun messageReceived(messageId: String, message: String, timestamp: Long, sender: String) { record("received", message) }
        override fun messageArrived(messageId: String, message: String, timestamp: Long, sender: String) { record("arrived", message) }
        override fun chatEnded(formData: PostChatData?) { record("ended", formData) }
        override fun chatUnavailable(formData: UnavailabilityData?) { record("unavailable", formData) }
        override fun formSubmissionResult(submissionData: FormResults) { record("submitted", submissionData) }
        // Code and message go in as a pair, which errorReplyReachesTheListener compares with 401
        // to "unauthorized".
        override fun error(code: Int, message: String?, data: Any?) { record("error", code to message) }
    }

    @Before
    fun setUp() {
        server = LiveServer().start()
        ApiFactory.hostOverride = server.url
        // granted at install on a device, as the manifest asks for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }

    private val chats = mutableListOf<BoldChat>()

    @After
    fun tearDown() {
        chats.forEach { it.destruct() }
        ApiFactory.hostOverride = null
        server.stop()
    }

    /** The next event of that name; events of other names may come before or after it. */
    private fun await(name: String, seconds: Long = 15): Any? =
        (events.getOrPut(name) { LinkedBlockingQueue() }.poll(seconds, TimeUnit.SECONDS) ?: throw AssertionError("no $name event"))[0]

    /**
     * skipPreChat is written into visitorInfo before prepare and start; with false, the "created"
     * event carries a PreChatData whose chatForm is a PreChat.
     */
    private fun chat(apiKey: String, skipPreChat: Boolean = true) = BoldChat().apply {
        chats += this
        wListener = java.lang.ref.WeakReference(recorder)
        LiveSession.setSkipPrechat(visitorInfo, skipPreChat)
        prepare(RuntimeEnvironment.getApplication(), apiKey).start()
    }

    /**
     * Fills in the pre-chat form, waits in the queue at position 1, is accepted by an operator,
     * exchanges one message each way, ends as the visitor and gets a post-chat form with rating
     * and email fields.
     */
    @Test
    fun visitorChatsWithAnOperatorAndEndsWithPostChatForm() {
        val chat = chat("1001:2001:visitor-key-1001:s1", skipPreChat = false)
        val preChat = (await("created") as PreChatData).chatForm as PreChat
        // the department field lists the account's departments with their availability
        assertEquals(listOf(true, false), preChat.getFormField("department")!!.options.map { it.isAvailable })
        preChat.getFormField("name")!!.value = "Sam"
        // Submitting the form starts the chat without a further start call.
        chat.submitForm(preChat)
        await("started")
        assertEquals(1, await("queue"))
        // The server keys its chats by a Long id, hence the conversion.
        val chatId = chat.sessionInfo()!!.chatId.toLong()

        server.accept(chatId, "Dana")
        assertEquals("Dana", (await("accepted") as Chatter).name)

        chat.postMessage("my order is late")
        assertEquals("my order is late", await("received"))
        // The visitor's message carries the name entered in the pre-chat form.
        assertEquals("Sam", server.chats.getValue(chatId).messages.single().name)
        server.send(chatId, "let me check")
        assertEquals("let me check", await("arrived"))

        chat.end()
        val postChat = await("ended") as PostChatData
        assertEquals(EndedReason.Visitor, postChat.endedReason)
        // Compared as a set, so the order of the form fields does not matter.
        assertEquals(setOf("rating", "email"), postChat.getFields()!!.map { it.key }.toSet())
        assertEquals("Visitor", server.chats.getValue(chatId).endedReason)
    }

    /**
     * With the pre-chat form skipped, the chat reports "created" and then needs start to be called
     * before it reports "started".
     */
    @Test
    fun operatorTypesAndEndsTheChat() {
        val chat = chat("1002:2002:visitor-key-1002")
        await("created")
        chat.start()
        await("started")
        val chatId = chat.sessionInfo()!!.chatId.toLong()
        server.accept(chatId)
        await("accepted")
        server.typing(chatId, true)
        // the operator's typer is first reported not typing, when the chat is accepted
        while (await("typing") != true) continue
        server.end(chatId)
        assertEquals(EndedReason.Operator, (await("ended") as PostChatData).endedReason)
    }

    /**
     * Switching to "fr" returns the form with translated submit text and its language field set to
     * "fr"; switching to "de" returns a result whose error code is language_change_error.
     */
    @Test
    fun languageChangeRebrandsTheFormAndRefusesAnUnknownLanguage() {
        val chat = chat("1001:2001:visitor-key-1001:s1", skipPreChat = false)
        val preChat = await("created") as PreChatData
        val results = LinkedBlockingQueue<LanguageChangeResult>()
        chat.changeLanguage(LanguageChangeRequest("fr", preChat)) { results += it }
        val french = results.poll(10, TimeUnit.SECONDS)!!
        assertNull(french.error)
        assertEquals("Un agent est avec vous", french.formData!!.getSubmitButton())
        assertEquals("fr", french.formData!!.chatForm!!.getFormField("language")!!.value)

        chat.changeLanguage(LanguageChangeRequest("de", preChat)) { results += it }
        // The second request reuses the original pre-chat data.
        assertEquals("language_change_error", results.poll(10, TimeUnit.SECONDS)!!.error?.errorCode)
    }

    /**
     * ChatAvailability works on a key without a running chat; the department, visitor id and key
     * chosen select each answer from the server.
     */
    @Test
    fun availabilityAndDepartmentsComeFromTheServer() {
        val answers = LinkedBlockingQueue<Any>()
        val listener = object : ChatAvailabilityListener {
            override fun onChatAvailable() { answers += "available" }
            override fun onChatUnavailable(unavailableReason: UnavailableReason) { answers += unavailableReason }
            override fun onChatAvailabilityFailed(failType: Int, message: String?) { answers += failType }
        }
        val availability = BoldChat.ChatAvailability()
        val key = "1001:2001:visitor-key-1001:s1"

        // The calls run one after another and each poll takes one answer, so each answer is
        // matched to the call just made.
        availability.checkAvailability(key, callback = listener)
        assertEquals("available", answers.poll(10, TimeUnit.SECONDS))
        availability.checkAvailability(key, departmentId = 12, callback = listener)
        assertEquals(UnavailableReason.NoOperators, answers.poll(10, TimeUnit.SECONDS))
        availability.checkAvailability(key, visitorId = 666, callback = listener)
        assertEquals(UnavailableReason.VisitorBlocked, answers.poll(10, TimeUnit.SECONDS))
        availability.checkAvailability("not-a-key", callback = listener)
        // A key that cannot be used gives onChatAvailabilityFailed with fail type -101.
        assertEquals(-101, answers.poll(10, TimeUnit.SECONDS))

        availability.availableDepartments(key, object : DepartmentsResponse {
            override fun onResponse(response: List<Department>) { answers.add(response.map { it.name }) }
            override fun onError(error: NRError) { answers += error }
        })
        assertEquals(listOf("Sales"), answers.poll(10, TimeUnit.SECONDS))
    }

    /**
     * Run twice: leaving message null gets the submission refused, and a second chat with a
     * message is accepted and recorded by the server.
     */
    @Test
    fun noOperatorsGivesTheUnavailableFormWhoseSubmissionIsChecked() {
        server.setOperators(1001, "11", 0)
        for (message in listOf(null, "call me back")) {
            val chat = chat("1001:2001:visitor-key-1001:s1")
            val unavailable = await("unavailable") as UnavailabilityData
            assertEquals(UnavailableReason.NoOperators, unavailable.unavailableReason)
            val form = unavailable.chatForm!!
            form.getFormField("email")!!.value = "dana@example.com"
            form.getFormField("message")!!.value = message
            chat.submitForm(form)
            // a required field left empty is refused by the server
            assertEquals(message == null, (await("submitted") as FormResults).error != null)
        }
        // Only the accepted submission's message is checked, on the server's last chat.
        assertEquals("call me back", server.chats.values.last().forms.getValue("unavailable")["message"])
    }

    /**
     * With nobody accepting, the chat turns into an unavailable form with reason answerTimeout,
     * and the server marks the chat ended.
     */
    @Test
    fun unansweredChatTimesOutIntoTheUnavailableForm() {
        val chat = chat("1002:2002:visitor-key-1002")
        await("created")
        chat.start()
        await("started")
        // Waits 20 seconds, longer than the default, for the answer timeout to pass.
        val unavailable = await("unavailable", 20) as UnavailabilityData
        assertEquals(UnavailableReason.answerTimeout, unavailable.unavailableReason)
        assertTrue(server.chats.values.single().ended != null)
    }

    @Test
    fun fileUploadRegistersTheFileWithTheChat() {
        val chat = chat("1002:2002:visitor-key-1002")
        await("created")
        val results = LinkedBlockingQueue<UploadResult>()
        // Idles the Robolectric main looper while waiting so that a result posted there can run;
        // if nothing comes within ten seconds, poll returns null and !! fails the test.
        fun upload(details: AccountDetails): UploadResult {
            BoldLiveUploader().upload(FileUploadInfo("hello".toByteArray()).apply { name = "hello.txt" }, details) { results += it }
            val deadline = System.currentTimeMillis() + 10_000
            while (results.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return results.poll()!!
        }

        assertNull(upload(chat.sessionInfo()!!).error)
        // The uploaded file is registered with the chat on the server, not left pending.
        assertEquals(listOf("hello.txt registered"), server.chats.values.single().uploads.map { "${it.fileName} ${if (it.registered) "registered" else "pending"}" })
        // another visitor's client id is refused before any upload
        assertEquals("upload_error", upload(chat.sessionInfo()!!.apply { clientId = "1" }).error?.errorCode)
    }

    /**
     * A visitor key the server rejects gives an error callback with code 401 and message
     * "unauthorized".
     */
    @Test
    fun errorReplyReachesTheListener() {
        chat("1001:2001:wrong-key")
        assertEquals(401 to "unauthorized", await("error"))
    }
}
