// Replacement of the live-chat server (visitor api and file uploads) for this project's tests and
// start. Loopback only. Accounts, departments, forms, brandings and settings come from
// stubs/live/accounts.json; chats, queue, operators, messages and uploads live in memory. The agent's
// side is played through the operator endpoints (/operator/accept, send, typing, end, operators,
// chats) or the Kotlin API below. Start: see README ("Live-chat replacement").
package stubs.live

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors

class LiveServer(dataPath: String = "stubs/live/accounts.json", port: Int = 0) {

    /** An upload request refused with this HTTP status (the visitor api answers 200 with its own status). */
    class HttpStatus(val code: Int, message: String) : Exception(message)

    class Account(val id: Long, val data: JsonObject) {
        val key: String = data.get("key").asString
        val departments: JsonArray = data.getAsJsonArray("departments")
        val languages: List<String> = data.getAsJsonArray("languages").map { it.asString }
        fun flag(name: String) = data.get(name)?.asBoolean ?: false
        fun number(name: String) = data.get(name)?.asLong ?: 0
        fun form(name: String): JsonArray? = data.getAsJsonArray(name)?.takeIf { it.size() > 0 }
        fun brandings(language: String): JsonElement = data.getAsJsonObject("brandings").run { get(language) ?: get(languages[0]) }
    }

    class Message(val seq: Long, val id: Long, val personType: String, val name: String, val text: String, val created: Long)

    class Upload(val token: String, val chat: Chat, val fileName: String, val fileSize: Long, val fileType: String?) {
        var content: ByteArray? = null
        var registered = false
    }

    class Chat(val id: Long, val clientId: Long, val account: Account, val visitorId: Long, val departmentId: Long, var language: String) {
        var started: Long? = null
        var answered: Long? = null
        var ended: Long? = null
        var endedReason: String? = null
        var operatorId = 0L
        var operatorName: String? = null
        var operatorTyping = false
        var visitorTyping = false
        var windowClosed = false
        var lastPing = 0L
        var version = 0L
        val messages = mutableListOf<Message>()
        val forms = mutableMapOf<String, Map<String, String?>>()
        val transcriptEmails = mutableListOf<String>()
        val uploads = mutableListOf<Upload>()
        val waiting get() = started != null && answered == null && ended == null
    }

    private val lock = Object()
    private val accounts = JsonParser.parseString(File(dataPath).readText()).asJsonObject.getAsJsonArray("accounts")
        .map { it.asJsonObject.let { json -> Account(json.get("id").asLong, json) } }.associateBy { it.id }
    val chats = mutableMapOf<Long, Chat>()
    private val uploads = mutableMapOf<String, Upload>()
    private var nextId = 100L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start() = apply {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            var status = 200
            val reply = try {
                route(exchange)
            } catch (e: Exception) {
                status = (e as? HttpStatus)?.code ?: 500
                JsonObject().apply { addProperty("error", e.message) }
            }
            val bytes = reply?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    // ---- operator side ----

    fun accept(chatId: Long, name: String = "Agent") = change(chatId) { chat ->
        check(chat.waiting) { "chat $chatId is not waiting" }
        chat.answered = System.currentTimeMillis()
        chat.operatorId = 5000 + chatId
        chat.operatorName = name
        requeue(chat.account)
    }

    fun send(chatId: Long, text: String) = change(chatId) { chat ->
        check(chat.answered != null && chat.ended == null) { "chat $chatId is not active" }
        chat.operatorTyping = false
        add(chat, chat.operatorId, "Operator", chat.operatorName!!, text)
    }

    fun typing(chatId: Long, typing: Boolean) = change(chatId) { chat -> chat.operatorTyping = typing }

    fun end(chatId: Long) = change(chatId) { chat -> finish(chat, "Operator") }

    fun setOperators(accountId: Long, departmentId: String, operators: Int) = synchronized(lock) {
        accounts.getValue(accountId).departments.map { it.asJsonObject }
            .first { it.get("DepartmentID").asString == departmentId }.addProperty("operators", operators)
    }

    private fun change(chatId: Long, block: (Chat) -> Unit) = synchronized(lock) {
        val chat = chats[chatId] ?: throw IllegalArgumentException("no chat $chatId")
        block(chat)
        bump(chat)
    }

    private fun bump(chat: Chat) {
        chat.version++
        lock.notifyAll()
    }

    /** Queue positions moved: every waiting chat of the account has news. */
    private fun requeue(account: Account) = chats.values.filter { it.account == account && it.waiting }.forEach { bump(it) }

    private fun add(chat: Chat, id: Long, personType: String, name: String, text: String) {
        chat.messages += Message(chat.messages.size + 1L, id, personType, name, text, System.currentTimeMillis())
    }

    private fun finish(chat: Chat, reason: String) {
        if (chat.ended != null) return
        val wasWaiting = chat.waiting
        chat.ended = System.currentTimeMillis()
        chat.endedReason = reason
        if (wasWaiting) requeue(chat.account)
    }

    // ---- availability ----

    private fun online(account: Account, departmentId: Long) = account.departments.map { it.asJsonObject }
        .filter { departmentId == 0L || it.get("DepartmentID").asString == departmentId.toString() }
        .sumOf { it.get("operators").asInt }

    /** Why no chat can be had now, or null when it can. */
    private fun unavailableReason(account: Account, visitorId: Long, departmentId: Long): String? = when {
        account.data.getAsJsonArray("blockedVisitors")?.any { it.asLong == visitorId } == true -> "VisitorBlocked"
        !account.flag("open") -> "OutsideHours"
        online(account, departmentId) == 0 -> "NoOperators"
        chats.values.count { it.account == account && it.waiting } >= account.number("maxQueue") -> "QueueFull"
        else -> null
    }

    // ---- requests ----

    private fun route(exchange: HttpExchange): JsonObject? {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes()
        if (parts[0] == "operator") return operator(parts.getOrNull(1), body)
        if (parts[0] == "uploads") return receiveUpload(parts[1], exchange.requestHeaders.getFirst("Content-Type"), body)
        val account = accounts[parts.getOrNull(1)?.toLongOrNull()] ?: return error(404, "no such account")
        if (parts.getOrNull(2) == "account-id") {
            return if (exchange.requestMethod == "PUT") registerUpload(parts.last()) else uploadUrl(account, json(body))
        }
        val auth = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)) }
        if (auth != "${account.id}:${account.key}") return error(401, "unauthorized")
        return synchronized(lock) { visitor(account, parts.last(), json(body)) }
    }

    private fun json(body: ByteArray) = JsonParser.parseString(String(body).ifEmpty { "{}" }).asJsonObject

    private fun visitor(account: Account, method: String, request: JsonObject): JsonObject {
        fun text(name: String) = request.get(name)?.takeUnless { it.isJsonNull }?.asString
        val visitorId = request.get("VisitorID")?.asLong ?: 0
        val departmentId = request.get("DepartmentID")?.asLong ?: 0
        when (method) {
            "getChatAvailability" -> return ok {
                val reason = unavailableReason(account, visitorId, departmentId)
                addProperty("Available", reason == null)
                addProperty("Reason", reason)
            }
            "getAvailableDepartments" -> return ok {
                add("Departments", JsonArray().apply {
                    account.departments.map { it.asJsonObject }.filter { it.get("operators").asInt > 0 }.forEach { add(it) }
                })
            }
            "createChat" -> {
                val language = text("Language")?.takeIf { it in account.languages } ?: account.languages[0]
                val chat = Chat(++nextId, ++nextId * 7, account, if (visitorId > 0) visitorId else ++nextId, departmentId, language)
                chats[chat.id] = chat
                val reason = unavailableReason(account, visitorId, departmentId)
                if (reason != null) finish(chat, "Unknown")
                return ok {
                    addProperty("ChatID", chat.id)
                    addProperty("ClientID", chat.clientId)
                    addProperty("VisitorID", chat.visitorId)
                    addProperty("AnswerTimeout", account.number("answerTimeout"))
                    addProperty("Language", language)
                    add("Brandings", account.brandings(language))
                    add("ChatWindowSettings", account.data.get("settings"))
                    if (reason != null) {
                        add("Unavailable", JsonObject().apply {
                            addProperty("Reason", reason)
                            account.form("unavailable")?.let { add("Form", form(account, it)) }
                        })
                    } else if (request.get("SkipPreChat")?.asBoolean != true) {
                        account.form("preChat")?.let { add("PreChat", form(account, it)) }
                    }
                }
            }
        }
        val chat = chats[request.get("ChatID")?.asLong] ?: return error(404, "no such chat")
        if (chat.account != account || chat.clientId != request.get("ClientID")?.asLong) return error(403, "not this visitor's chat")
        chat.lastPing = System.currentTimeMillis()
        var extra: JsonObject.() -> Unit = {}
        when (method) {
            "startChat", "submitPreChat" -> {
                if (chat.ended != null) return error(410, "chat has ended")
                if (method == "submitPreChat") {
                    val data = answers(request)
                    missing(account.form("preChat"), data)?.let { return error(-106, "$it is required") }
                    chat.forms["preChat"] = data
                    data["language"]?.takeIf { it in account.languages }?.let { chat.language = it }
                }
                if (chat.started == null) {
                    chat.started = System.currentTimeMillis()
                    requeue(account)
                }
            }
            "pingChat" -> chat.windowClosed = request.get("Closed")?.asBoolean ?: false
            "getUpdates" -> {
                val until = System.currentTimeMillis() + (request.get("Wait")?.asLong ?: 0) * 1000
                val seen = request.get("Version")?.asLong ?: 0
                while (chat.version == seen && System.currentTimeMillis() < until) lock.wait(until - System.currentTimeMillis())
            }
            "sendMessage" -> {
                if (chat.started == null || chat.ended != null) return error(-102, "chat is not active")
                val messageText = text("Text")?.takeIf { it.isNotBlank() } ?: return error(-102, "empty message")
                chat.visitorTyping = false
                add(chat, request.get("MessageID").asLong, "Visitor", chat.forms["preChat"]?.get("name") ?: "Visitor", messageText)
                bump(chat)
            }
            "visitorTyping" -> {
                chat.visitorTyping = request.get("Typing")?.asBoolean ?: false
                bump(chat)
            }
            "finishChat" -> {
                finish(chat, text("EndedReason") ?: "Visitor")
                bump(chat)
                if (chat.answered != null) account.form("postChat")?.let { form -> extra = { add("PostChat", form(account, form)) } }
            }
            "getUnavailableForm" -> {
                finish(chat, "Visitor")
                bump(chat)
                val form = account.form("unavailable") ?: return error(404, "no unavailable form")
                extra = { add("Form", form(account, form)) }
            }
            "submitPostChat", "submitUnavailableEmail" -> {
                val name = if (method == "submitPostChat") "postChat" else "unavailable"
                val data = answers(request)
                missing(account.form(name), data)?.let { return error(-106, "$it is required") }
                invalidEmail(data["email"])?.let { return error(-106, it) }
                chat.forms[name] = data
            }
            "emailChatHistory" -> {
                invalidEmail(text("Email") ?: "")?.let { return error(-106, it) }
                chat.transcriptEmails += text("Email")!!
            }
            "changeLanguage" -> {
                val language = text("Language")?.takeIf { it in account.languages } ?: return error(404, "not_found")
                chat.language = language
                extra = {
                    addProperty("Language", language)
                    add("Brandings", account.brandings(language))
                    account.form("preChat")?.map { it.asJsonObject }?.find { it.get("Key").asString == "language" }?.let {
                        add("Field", it.deepCopy().apply { addProperty("Value", language) })
                    }
                }
            }
            else -> return error(404, "no method $method")
        }
        val since = request.get("Since")?.asLong ?: 0
        return ok {
            add("Chat", state(chat, since))
            extra()
        }
    }

    private fun answers(request: JsonObject): Map<String, String?> =
        request.getAsJsonObject("Data")?.entrySet()?.associate { (key, value) -> key to value.takeUnless { it.isJsonNull }?.asString } ?: emptyMap()

    private fun missing(form: JsonArray?, data: Map<String, String?>) = form?.map { it.asJsonObject }
        ?.firstOrNull { it.get("Required")?.asBoolean == true && data[it.get("Key").asString].isNullOrBlank() }?.get("Key")?.asString

    private fun invalidEmail(email: String?) =
        if (!email.isNullOrEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) "invalid email $email" else null

    /** A form as sent to the visitor: a department field lists the departments with their availability. */
    private fun form(account: Account, fields: JsonArray) = JsonObject().apply {
        add("Fields", JsonArray().apply {
            fields.map { it.asJsonObject.deepCopy() }.forEach { field ->
                if (field.get("Key").asString == "department") field.add("Options", JsonArray().apply {
                    account.departments.map { it.asJsonObject }.forEach { department ->
                        add(JsonObject().apply {
                            addProperty("Name", department.get("Name").asString)
                            addProperty("Value", department.get("DepartmentID").asString)
                            addProperty("Available", department.get("operators").asInt > 0)
                        })
                    }
                })
                add(field)
            }
        })
    }

    private fun state(chat: Chat, since: Long) = JsonObject().apply {
        addProperty("Version", chat.version)
        addProperty("Started", chat.started)
        addProperty("Answered", chat.answered)
        addProperty("Ended", chat.ended)
        addProperty("EndedReason", chat.endedReason)
        if (chat.started != null) addProperty("QueuePosition", if (chat.waiting) chats.values
            .filter { it.account == chat.account && it.waiting }.sortedBy { it.started }.indexOf(chat) + 1 else 0)
        addProperty("UnavailableFormEnabled", chat.account.form("unavailable") != null)
        add("Typers", JsonArray().apply {
            if (chat.operatorName != null) add(JsonObject().apply {
                addProperty("PersonID", chat.operatorId)
                addProperty("PersonType", "Operator")
                addProperty("Name", chat.operatorName)
                addProperty("Typing", chat.operatorTyping)
            })
        })
        add("Messages", Gson().toJsonTree(chat.messages.filter { it.seq > since }.map {
            mapOf("Seq" to it.seq, "MessageID" to it.id, "PersonType" to it.personType, "Name" to it.name, "Text" to it.text, "Created" to it.created)
        }))
    }

    // ---- uploads ----

    private fun uploadUrl(account: Account, request: JsonObject): JsonObject? = synchronized(lock) {
        val chat = chats[request.get("chatId")?.asString?.toLongOrNull()]
            ?.takeIf { it.account == account && it.clientId.toString() == request.get("clientId")?.asString }
            ?: throw HttpStatus(404, "no such chat")
        val size = request.get("fileSize")?.asString?.toLongOrNull() ?: 0
        if (size !in 1..25L * 1024 * 1024) throw HttpStatus(413, "file size $size")
        val upload = Upload("t${++nextId}", chat, request.get("fileName").asString, size, request.get("fileType")?.asString)
        uploads[upload.token] = upload
        chat.uploads += upload
        JsonObject().apply {
            addProperty("token", upload.token)
            addProperty("uploadUrl", "$url/uploads/${upload.token}")
        }
    }

    /** The multipart body's "file" part holds the bytes; they must be as many as announced. */
    private fun receiveUpload(token: String, contentType: String?, body: ByteArray): JsonObject? = synchronized(lock) {
        val upload = uploads[token] ?: throw HttpStatus(404, "no upload $token")
        val boundary = "--" + contentType!!.substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.indexOf("$boundary\r\n")
        if (part < 0 || !text.contains("name=\"file\"")) throw HttpStatus(400, "no file part")
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n$boundary--", start)
        if (end - start.toLong() != upload.fileSize) throw HttpStatus(400, "got ${end - start} bytes of ${upload.fileSize}")
        upload.content = body.copyOfRange(start, end)
        null
    }

    private fun registerUpload(token: String): JsonObject? = synchronized(lock) {
        val upload = uploads[token] ?: throw HttpStatus(404, "no upload $token")
        if (upload.content == null) throw HttpStatus(409, "nothing uploaded for $token")
        upload.registered = true
        bump(upload.chat)
        null
    }

    private fun operator(action: String?, body: ByteArray): JsonObject {
        val request = json(body)
        val chatId = request.get("chatId")?.asLong ?: 0
        try {
            when (action) {
                "accept" -> accept(chatId, request.get("name")?.asString ?: "Agent")
                "send" -> send(chatId, request.get("text").asString)
                "typing" -> typing(chatId, request.get("typing").asBoolean)
                "end" -> end(chatId)
                "operators" -> setOperators(request.get("accountId").asLong, request.get("departmentId").asString, request.get("operators").asInt)
                "chats" -> return ok {
                    add("Chats", Gson().toJsonTree(synchronized(lock) { chats.values.map { chat ->
                        mapOf("chatId" to chat.id, "accountId" to chat.account.id, "started" to chat.started, "answered" to chat.answered,
                            "ended" to chat.ended, "endedReason" to chat.endedReason, "forms" to chat.forms,
                            "messages" to chat.messages.map { "${it.personType}: ${it.text}" },
                            "uploads" to chat.uploads.map { "${it.fileName} ${if (it.registered) "registered" else "pending"}" })
                    } }))
                }
                else -> return error(404, "no operator action $action")
            }
        } catch (e: RuntimeException) {
            return error(409, e.message ?: e.toString())
        }
        return ok {}
    }

    private fun ok(block: JsonObject.() -> Unit) = JsonObject().apply {
        addProperty("Status", "success")
        block()
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("Status", "error")
        addProperty("ErrorCode", code)
        addProperty("Message", message)
    }
}

fun main(args: Array<String>) {
    val server = LiveServer(args.getOrNull(0) ?: "stubs/live/accounts.json",
        (args.getOrNull(1) ?: System.getProperty("live.port"))?.toInt() ?: 0).start()
    println("live-chat replacement on ${server.url} (set ApiFactory.hostOverride to it)")
}
