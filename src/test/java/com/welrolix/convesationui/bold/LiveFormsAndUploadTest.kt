/*
 * Runs the live-chat pre-chat, post-chat, unavailability and transcript forms and file upload end
 * to end under Robolectric, against a LiveServer stub whose URL is installed through
 * ApiFactory.hostOverride. Each test builds a ChatController through show, waits for its fragment,
 * attaches it to a fresh activity, and then drives the UI by finding shown views by text, hint or
 * id. Errors from the ChatEventListener and notifications from the subscribed dispatcher are
 * collected into lists, and waitFor prints them with the visible texts when a wait fails.
 * Assertions check both the screen and the chats, forms and uploads that the stub records. After
 * every test, stop destructs the controller, clears the host override and stops the stub.
 */
package com.welrolix.convesationui.bold

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garrilio.bold.ApiFactory
import com.garrilio.core.FileUploadInfo
import com.garrilio.core.UploadResult
import com.welrolix.convesationui.R
import com.garrilio.bold.boldchat.core.FormData
import com.garrilio.bold.boldchat.core.LanguageChangeRequest
import com.garrilio.bold.boldchat.core.LanguageChangeResult
import com.garrilio.bold.boldchat.core.PreChatData
import com.welrolix.convesationui.bold.model.BoldAccount
import com.welrolix.convesationui.bold.ui.FormListener
import com.welrolix.convesationui.bold.ui.PreChatFormDummy
import com.welrolix.convesationui.structure.controller.FormProvider
import com.welrolix.convesationui.structure.controller.ChatController
import com.welrolix.convesationui.structure.controller.ChatEventListener
import com.welrolix.convesationui.structure.controller.ChatLoadResponse
import com.welrolix.convesationui.structure.controller.ChatLoadedListener
import com.welrolix.nanoengine.AccountInfo
import com.welrolix.sdkcore.utils.DispatchContinuation
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.Notifiable
import com.welrolix.sdkcore.utils.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.live.LiveServer
import testing.waitUntil

/** Jobs 7 and 8 on screen: live-chat forms and file upload, through ChatController and the live replacement. */
@RunWith(RobolectricTestRunner::class)
class LiveFormsAndUploadTest {

    /**
     * The stub is started and its URL installed while the test instance is built, so every
     * controller created later in the test talks to it. The INTERNET permission is granted on the
     * shadowed application before any request is made.
     */
    private val live = LiveServer().start().also {
        ApiFactory.hostOverride = it.url
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }
    /**
     * Filled by host and notifiable below; waitFor puts both lists into its failure message.
     */
    private val errors = mutableListOf<NRError>()
    private val notices = mutableListOf<Notification>()
    /**
     * Set only by onUploadFileRequest. The upload test reads it right after tapping the upload
     * view.
     */
    private var uploadAsked = false
    /**
     * Passed to every controller as its ChatEventListener; it records errors and whether the UI
     * asked the host for a file.
     */
    private val host = object : ChatEventListener {
        override fun onError(error: NRError) { errors += error }
        override fun onUploadFileRequest() { uploadAsked = true }
    }
    /**
     * Both are set by show. stop and waitFor read them, so touching them before show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ChatController
    private lateinit var fragment: Fragment
    /**
     * Kept in a field so it stays reachable for the whole test.
     */
    private val notifiable = object : Notifiable { // the dispatcher holds its subscribers weakly
        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) { notices += notification }
    }

    @After
    fun stop() {
        controller.destruct()
        ApiFactory.hostOverride = null
        live.stop()
    }

    /**
     * The failure message is built in a lambda from the label, the collected errors and notices,
     * and the texts shown at that moment.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = waitUntil(null, { "$what; errors $errors, notices $notices, screen ${texts(fragment.activity!!.window.decorView)}" }, condition = condition)

    /**
     * Flattens the tree depth first, each parent before its children; a group holding two
     * TextViews yields the group, then the first, then the second.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * isShown is true only when the view and all of its ancestors are visible and attached.
     */
    private fun shown() = views(fragment.activity!!.window.decorView).filter { it.isShown }
    private fun texts(root: View) = views(root).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
    private fun screen() = texts(fragment.activity!!.window.decorView)
    /**
     * Takes the last shown TextView with exactly this text. If it has no click listener, its
     * parent is clicked instead; if nothing matches, last throws NoSuchElementException.
     */
    private fun click(text: String) = shown().filterIsInstance<TextView>().last { it.text.toString() == text }
        .let { if (it.hasOnClickListeners()) it else it.parent as View }.performClick()

    /**
     * Builds a bare activity and a controller with the host listener and, if given, the host's
     * form provider, then waits for the loaded fragment and adds it to the content view.
     */
    private fun show(account: AccountInfo, forms: FormProvider? = null) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var loaded: Fragment? = null
        controller = ChatController.Builder(activity).chatEventListener(host).apply { forms?.let { formProvider(it) } }.build(account, object : ChatLoadedListener {
            override fun onComplete(result: ChatLoadResponse) { loaded = result.fragment }
        })
        // Only these four notification names reach notices; the upload test relies on getting
        // exactly the upload ones.
        controller.subscribeNotifications(notifiable, "postchat_submission_results", "unavailability_submission_results", "upload_start", "upload_progress")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds. Idling the main looper runs posted callbacks such as
        // onComplete, and the sleep gives background work time; if no fragment arrives, loaded!!
        // throws.
        while (loaded == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fragment = loaded!!
        // commitNow makes the fragment's views exist before show returns, so the first waitFor can
        // find them.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    @Test
    fun preChatFormStartsTheChatOnlyWhenItsRequiredFieldIsFilled() {
        show(BoldAccount("1001:2001:visitor-key-1001:s1"))
        waitFor("pre-chat form") { shown().filterIsInstance<EditText>().any { it.hint == "* Name" } }
        // Submitting with the required field empty must mark the field with an error and send
        // nothing.
        click("An agent is with you")
        val name = shown().filterIsInstance<EditText>().first { it.hint == "* Name" }
        waitFor("required error") { name.error != null }
        // No chat in the stub may hold any form yet.
        assertTrue(live.chats.values.all { it.forms.isEmpty() })
        name.setText("Ann")
        click("An agent is with you")
        // The chat counts as started only when the stub has the name under preChat and the queue
        // text is on screen.
        waitFor("chat started") { live.chats.values.any { it.forms["preChat"]?.get("name") == "Ann" } && screen().any { it.startsWith("Your place in line") } }
    }

    @Test
    fun hostFormProviderFillsThePreChatFormAndChangesTheLanguage() {
        var language: LanguageChangeResult? = null
        show(BoldAccount("1001:2001:visitor-key-1001:s1"), object : FormProvider {
            override fun presentForm(formData: FormData, callback: FormListener) {
                // The provider first asks for a language change to "fr" and fills and completes
                // the form only inside that callback, so the form is sent after the language
                // result.
                callback.onLanguageRequest(LanguageChangeRequest("fr", formData)) { result ->
                    language = result
                    formData.chatForm!!.getFormField("name")!!.value = "Bea"
                    callback.onComplete(formData.chatForm)
                }
            }
        })
        // The stub must record both the name and the language, and the queue text must appear in
        // French.
        waitFor("chat in French") { live.chats.values.any { it.forms["preChat"]?.get("name") == "Bea" && it.language == "fr" } && screen().any { it.startsWith("Votre place") } }
        assertEquals(null, language!!.error)
        // The host handled the form, so the built-in name field must not be shown.
        assertTrue(shown().filterIsInstance<EditText>().none { it.hint == "* Name" })
    }

    @Test
    fun hostsPreChatLogScreenKeepsItsFormAcrossARotationAndCompletesIt() {
        var asked: Pair<FormData, FormListener>? = null
        show(BoldAccount("1001:2001:visitor-key-1001:s1"), object : FormProvider {
            // The provider only keeps the form and its listener; the test fills the field itself
            // and hands both to a separate screen.
            override fun presentForm(formData: FormData, callback: FormListener) { asked = formData to callback }
        })
        waitFor("form asked") { asked != null }
        val (form, listener) = asked!!
        form.chatForm!!.getFormField("name")!!.value = "Cy"
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // The cast throws ClassCastException if the controller asked with form data of another
        // kind.
        screen.get().supportFragmentManager.beginTransaction().add(android.R.id.content, PreChatFormDummy.create(form as PreChatData, listener)).commitNow()
        // recreate destroys and rebuilds the activity as a configuration change would, and
        // screen.get() then returns the new one, so the restored fragment must still hold its
        // form.
        screen.recreate()
        assertTrue(screen.get().findViewById<TextView>(R.id.prechat_text)!!.text.contains("Form strings"))
        waitFor("chat started") { live.chats.values.any { it.forms["preChat"]?.get("name") == "Cy" } }
    }

    @Test
    fun postChatFormSubmissionReachesTheHost() {
        // skipPrechat lets the chat go straight into the queue.
        show(BoldAccount("1001:2001:visitor-key-1001:s1").apply { skipPrechat() })
        waitFor("queued") { live.chats.values.any { it.waiting } }
        // single throws if the stub holds anything but one chat.
        val chatId = live.chats.keys.single()
        live.accept(chatId)
        // Accepting and then ending the chat in the stub brings up the post-chat form.
        live.end(chatId)
        waitFor("post-chat form") { screen().contains("Rate the chat") }
        shown().filterIsInstance<EditText>().first { it.hint == "Email" }.setText("ann@example.com")
        click("Done")
        // The stub's record of the email is checked only after the submission result notification
        // has arrived.
        waitFor("post-chat result") { notices.any { it.notification == "postchat_submission_results" } }
        assertEquals("ann@example.com", live.chats.getValue(chatId).forms["postChat"]?.get("email"))
    }

    @Test
    fun unavailableFormChecksTheEmailAndReachesTheHost() {
        // Sets the stub's operators for account 1002 before the chat, after which the test waits
        // for the unavailable form.
        live.setOperators(1002, "21", 0)
        show(BoldAccount("1002:2002:visitor-key-1002").apply { skipPrechat() })
        waitFor("unavailable form") { shown().filterIsInstance<EditText>().any { it.hint == "* Email" } }
        val email = shown().filterIsInstance<EditText>().first { it.hint == "* Email" }
        email.setText("not an email")
        shown().single { it.id == R.id.form_submit_button }.performClick()
        waitFor("email error") { email.error != null }
        // The invalid address must raise a field error and produce no submission notification at
        // all.
        assertTrue(notices.isEmpty())
        email.setText("ann@example.com")
        shown().single { it.id == R.id.form_submit_button }.performClick()
        waitFor("unavailable result") { notices.any { it.notification == "unavailability_submission_results" } }
    }

    /**
     * Starts a chat that skips pre-chat, waits until the stub queues it, then accepts its single
     * chat and waits for "Agent" on screen. Returns the stub's chat id for later assertions.
     */
    private fun acceptedChat(key: String): Long {
        show(BoldAccount(key).apply { skipPrechat() })
        waitFor("queued") { live.chats.values.any { it.waiting } }
        return live.chats.keys.single().also { live.accept(it); waitFor("accepted") { screen().contains("Agent") } }
    }

    @Test
    fun transcriptButtonOpensTheEmailFormWhoseAddressTheServerRecords() {
        val chatId = acceptedChat("1001:2001:visitor-key-1001:s1")
        // The transcript button is the one ImageButton whose drawable came from R.drawable.email;
        // single throws if there are none or several.
        shown().single { it is android.widget.ImageButton && shadowOf(it.drawable).createdFromResId == R.drawable.email }.performClick()
        waitFor("email form") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.email_edit) != null }
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.email_edit)!!.setText("ann@example.com")
        dialog.findViewById<View>(R.id.ok_btn)!!.performClick()
        // The stub must hold exactly one transcript address, the one typed.
        waitFor("transcript recorded") { live.chats.getValue(chatId).transcriptEmails == listOf("ann@example.com") }
    }

    @Test
    fun uploadedFileReachesTheServerWithProgressOnScreen() {
        val chatId = acceptedChat("1001:2001:visitor-key-1001:s1")
        // Tapping the upload view only tells the host through onUploadFileRequest; the bytes are
        // then given through controller.uploadFile.
        shown().single { it.id == R.id.input_upload_view }.performClick()
        assertTrue(uploadAsked)
        var result: UploadResult? = null
        controller.uploadFile(FileUploadInfo("hello file".toByteArray()).apply { name = "note.txt" }) { result = it }
        waitFor("uploaded") { result != null && screen().any { "note.txt" in it } }
        // Exactly one start and then one progress notification, in that order, and no other
        // subscribed notification.
        assertEquals(listOf("upload_start", "upload_progress"), notices.map { it.notification })
        assertEquals(null, result!!.error)
        // The stub must list the one file by name and mark it registered.
        assertEquals(listOf("note.txt registered"), live.chats.getValue(chatId).uploads.map { "${it.fileName} ${if (it.registered) "registered" else "pending"}" })
    }

    @Test
    fun uploadOverTheLimitIsRefusedWithoutARequest() {
        val chatId = acceptedChat("1001:2001:visitor-key-1001:s1")
        var result: UploadResult? = null
        // 25 * 1024 * 1024 + 1 = 26,214,401 bytes, one byte past 25 MiB.
        controller.uploadFile(FileUploadInfo(ByteArray(25 * 1024 * 1024 + 1)).apply { name = "big.bin" }) { result = it }
        waitFor("refused") { result != null }
        // The refusal comes back in the callback with reason "413", and the stub received no
        // upload.
        assertEquals("413", result!!.error?.reason)
        assertTrue(live.chats.getValue(chatId).uploads.isEmpty())
    }

    @Test
    fun uploadWithFileTransferOffIsRefused() {
        // Account 1002 is used here with file transfer off.
        val chatId = acceptedChat("1002:2002:visitor-key-1002")
        controller.uploadFile(FileUploadInfo("x".toByteArray()).apply { name = "x.txt" }) { }
        // The callback is ignored; the refusal is expected through the host's onError with reason
        // "illegal_state_error".
        waitFor("refused") { errors.any { it.reason == "illegal_state_error" } }
        assertTrue(live.chats.getValue(chatId).uploads.isEmpty())
    }
}
