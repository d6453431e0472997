// Replacement of the bot engine server for this project's tests and start (the real server can't
// be had). Listens on 127.0.0.1 only and answers the requests of nanoengine's WelrolixAPI under
// "/~<account>/": conversations with ids, visitor tokens, configuration, statements and postbacks
// matched against the knowledge base file stubs/bot/kb.json, articles, channeling, feedback,
// autocomplete and event tracking. Start: see README ("Bot replacement").
package stubs.bot

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class BotServer(dataFile: String = "stubs/bot/kb.json") {

    private val data: JsonObject = JsonParser.parseString(File(dataFile).readText()).asJsonObject
    private val articles: List<JsonObject> = data.getAsJsonArray("articles").map { it.asJsonObject }
    private val channels: JsonObject = data.getAsJsonObject("channels")
    private val counter = AtomicInteger()
    private var server: HttpServer? = null

    /** Conversation id to the entities the visitor has given in it. */
    val conversations = ConcurrentHashMap<String, MutableMap<String, String>>()
    val visitorTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every tracked event, feedback and channeling report, as its query parameters. */
    val events = CopyOnWriteArrayList<Map<String, String>>()
    val feedbacks = CopyOnWriteArrayList<Map<String, String>>()
    val channelingReports = CopyOnWriteArrayList<Map<String, String>>()
    /** The statement texts received, in order. */
    val statements = CopyOnWriteArrayList<String>()
    /** The input source ("src") each statement came with, empty when none. */
    val sources = CopyOnWriteArrayList<String>()

    val port: Int get() = server?.address?.port ?: 0

    /** The value for BotAccount.host. */
    val host: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): BotServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun nextId(prefix: String) = "$prefix-${counter.incrementAndGet()}"

    private fun handle(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        // "/~<account>" is the event tracking address; "/~<account>/<api path>" the rest.
        val path = exchange.requestURI.path.split("/").drop(2).joinToString("/")
        val (status, body) = when (path) {
            "" -> track(query)
            "api/visitor/v1/token" -> 200 to obj("visitorToken", query["token"]?.takeIf { it in visitorTokens }
                    ?: nextId("visitor").also { visitorTokens.add(it) })
            "api/configuration/v1/get" -> 200 to data.getAsJsonObject("configuration")
            "api/conversation/v1/create" -> 200 to obj("id", nextId("conv").also { conversations[it] = ConcurrentHashMap() })
            "api/conversation/v1/statement" -> statement(query)
            "api/conversation/v1/feedback" -> conversationOf(query) ?: (200 to JsonObject().apply {
                addProperty("title", data.get("feedbackQuestion").asString)
                addProperty("responseType", "feedbackResponse")
            })
            "api/kb/v1/article" -> article(query["articleId"]?.toLongOrNull())?.let { 200 to articleResponse(it) }
                    ?: (404 to obj("error", "Article_not_found"))
            "api/kb/v1/autocomplete" -> 200 to autocomplete(query["text"] ?: "", query["max"]?.toIntOrNull() ?: 3)
            "api/channeling/v1/get" -> 200 to JsonObject().apply {
                add("rechanneling", channelsOf(article(query["articleId"]?.toLongOrNull())))
            }
            "api/channeling/v1/form" -> return respond(exchange, 200, formPage(query), "text/html")
            "api/analytics/v1/track/feedback" -> {
                feedbacks.add(query)
                200 to JsonObject().apply { addProperty("result", true); addProperty("newEventId", nextId("event")) }
            }
            "api/analytics/v1/track/channeling" -> {
                channelingReports.add(query)
                200 to obj("result", "true")
            }
            else -> 404 to obj("error", "Unknown request $path")
        }
        respond(exchange, status, body.toString(), "application/json")
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun track(query: Map<String, String>): Pair<Int, JsonObject> {
        val eventName = query["eventName"] ?: return 400 to obj("Error", "eventName is missing")
        val sid = query["sid"] ?: nextId("session")
        events.add(query + ("sid" to sid) + ("eventName" to eventName))
        return 200 to obj("sid", sid)
    }

    private fun conversationOf(query: Map<String, String>): Pair<Int, JsonObject>? =
            if (conversations.containsKey(query["id"] ?: "")) null else 404 to obj("error", "Conversation_not_found")

    private fun statement(query: Map<String, String>): Pair<Int, JsonObject> {
        conversationOf(query)?.let { return it }
        val entities = conversations.getValue(query["id"]!!)
        // Entities sent with a statement (a JSON list of {property, value}) stay known in the conversation.
        query["entities"]?.let { json ->
            JsonParser.parseString(json).asJsonArray.forEach {
                val entity = it.asJsonObject
                entities[entity.get("property").asString] = entity.get("value")?.asString ?: ""
            }
        }
        val text = query["statement"] ?: ""
        if (text.isNotBlank()) statements.add(text).also { sources.add(query["src"] ?: "") }
        val postback = query["postback"]
        val article = when {
            query["articleId"] != null -> article(query["articleId"]!!.toLongOrNull())
                    ?: return 404 to obj("error", "Article_not_found")
            postback != null -> article(postback.split(':', ',', '|').firstNotNullOfOrNull { it.toLongOrNull() })
            text.isNotBlank() -> match(text)
            else -> return 400 to JsonObject().apply {
                addProperty("errorCode", "missing_params_error")
                addProperty("error", "statement or postback is missing")
            }
        }
        return 200 to answer(article, text.ifBlank { query["buttonText"] ?: "" }, entities)
    }

    /** The article with most of the statement's words in its title and keywords. */
    private fun match(text: String): JsonObject? {
        val words = words(text)
        return articles.map { article ->
            val known = words(article.get("title").asString) + (article.getAsJsonArray("keywords")?.map { it.asString } ?: listOf())
            article to words.count { it in known }
        }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    private fun article(id: Long?): JsonObject? = articles.firstOrNull { it.get("id").asLong == id }

    private fun answer(article: JsonObject?, statement: String, entities: Map<String, String>): JsonObject = JsonObject().apply {
        addProperty("statement", statement)
        addProperty("timestamp", System.currentTimeMillis())
        if (article == null) {
            addProperty("title", data.get("noAnswer").asString)
            addProperty("responseType", "normal")
            return@apply
        }
        addProperty("articleId", article.get("id").asLong)
        add("articleMeta", JsonObject().apply {
            add("transformedTitle", article.get("title"))
            addProperty("visibility", article.get("visibility")?.asInt ?: 255) // visible everywhere unless the kb says otherwise
        })
        add("feedbackMeta", JsonObject().apply { addProperty("isEnabled", true); addProperty("feedbackType", "thumbs") })
        val missing = article.getAsJsonArray("entities")?.map { it.asString }?.filter { it !in entities } ?: listOf()
        if (missing.isNotEmpty()) {
            addProperty("responseType", "missingClientEntities")
            add("missingEntities", JsonArray().apply { missing.forEach { add(it) } })
            return@apply
        }
        var body = article.get("body").asString
        entities.forEach { (name, value) -> body = body.replace("[$name]", value) }
        addProperty("title", body)
        addProperty("responseType", "normal")
        article.getAsJsonArray("quickOptions")?.let { add("quickOptions", options(it, "other")) }
        article.getAsJsonArray("persistentOptions")?.let { add("persistentOptions", options(it, "other")) }
        article.getAsJsonArray("carousel")?.let { items ->
            addProperty("responseType", "carousel")
            add("items", JsonArray().apply {
                items.forEach { item ->
                    val card = item.asJsonObject
                    add(JsonObject().apply {
                        addProperty("title", card.get("title").asString)
                        addProperty("subtitle", card.get("subtitle").asString)
                        add("options", options(JsonArray().apply {
                            add(JsonObject().apply { addProperty("text", card.get("title").asString); add("postback", card.get("postback")) })
                        }, "other"))
                    })
                }
            })
        }
        article.getAsJsonArray("multiAnswers")?.let { ids ->
            addProperty("responseType", "multichoice")
            add("quickOptions", options(JsonArray().apply {
                ids.mapNotNull { article(it.asLong) }.forEach { choice ->
                    add(JsonObject().apply { add("text", choice.get("title")); addProperty("postback", "SELECT:${choice.get("id").asLong}") })
                }
            }, "inlineChoice"))
        }
        article.getAsJsonArray("channels")?.let { names ->
            add("quickOptions", JsonArray().apply {
                names.forEach { name ->
                    val channel = channels.getAsJsonObject(name.asString)
                    add(JsonObject().apply {
                        addProperty("text", channel.get("buttonText").asString)
                        addProperty("kind", "channel")
                        addProperty("type", "postback")
                        addProperty("postback", channel.toString())
                    })
                }
            })
        }
    }

    private fun options(list: JsonArray, kind: String) = JsonArray().apply {
        list.forEach { option ->
            add(option.asJsonObject.deepCopy().apply {
                addProperty("kind", kind)
                addProperty("type", "postback")
            })
        }
    }

    private fun channelsOf(article: JsonObject?) = JsonArray().apply {
        val names = article?.getAsJsonArray("channels")?.map { it.asString } ?: channels.keySet().toList()
        names.forEach { add(channels.get(it)) }
    }

    private fun articleResponse(article: JsonObject) = JsonObject().apply {
        addProperty("id", article.get("id").asString)
        add("title", article.get("title"))
        add("body", article.get("body"))
        add("rechanneling", channelsOf(article))
    }

    /** Titles holding every typed word (the last one as a prefix), words marked for bolding. */
    private fun autocomplete(text: String, max: Int) = JsonObject().apply {
        val typed = words(text)
        addProperty("query", text)
        add("answers", JsonArray().apply {
            articles.filter { article ->
                val title = words(article.get("title").asString)
                typed.isNotEmpty() && typed.dropLast(1).all { it in title } && title.any { it.startsWith(typed.last()) }
            }.take(max).forEach { article ->
                add(JsonObject().apply {
                    addProperty("words", article.get("title").asString.split(" ").joinToString("|") { "${it.trimEnd('?')}*" })
                    addProperty("articleId", article.get("id").asString)
                })
            }
        })
    }

    private fun formPage(query: Map<String, String>): String {
        val escape = { s: String? -> (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") }
        return "<html><body><h3>Ticket: ${escape(query["form"])}</h3><form method=\"get\">" +
                "<input type=\"hidden\" name=\"articleId\" value=\"${escape(query["articleId"])}\"/>" +
                "<textarea name=\"text\">${escape(query["text"])}</textarea>" +
                "<input type=\"email\" name=\"email\"/><input type=\"submit\" value=\"Send\"/></form></body></html>"
    }

    private fun obj(key: String, value: String?) = JsonObject().apply { addProperty(key, value) }

    private fun parseQuery(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
        val parts = it.split("=", limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    } ?: mapOf()
}

fun main(args: Array<String>) {
    val server = BotServer(args.getOrElse(1) { "stubs/bot/kb.json" }).start(args.getOrNull(0)?.toInt() ?: 0)
    println("Bot replacement listening: BotAccount.host = \"${server.host}\" (any account name)")
}
