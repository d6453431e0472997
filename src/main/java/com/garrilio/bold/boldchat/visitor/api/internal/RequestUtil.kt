package com.garrilio.bold.boldchat.visitor.api.internal

import com.garrilio.bold.ApiFactory
import com.garrilio.bold.boldchat.visitor.api.AccessKey
import com.garrilio.bold.boldchat.visitor.api.Account
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject
import com.welrolix.sdkcore.utils.IOScope
import com.welrolix.sdkcore.utils.network.HttpRequest
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Shapes and sends the visitor api's requests: a JSON POST to
 * `https://api<serverSet>.boldchat.com/aid/<accountId>/visitor/v1/<method>` (see ApiFactory.hostOverride),
 * answered by `{"Status":"success", ...}` or `{"Status":"error","ErrorCode","Message"}`.
 */
object RequestUtil {

    private var additionalInfo: String? = null
    internal val scope = IOScope()

    /**
     * Basic authorization with the account id as user and the whole key as password.
     */
    fun getAuthorizationHeader(apiKey: String): String =
        "Basic " + Base64.encodeToString("${AccessKey.parseKey(apiKey).first}:$apiKey".toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)

    /**
     * Added to the User-Agent of every visitor api request, e.g. "app/1.0 (1080x1920-420dpi)".
     */
    fun setAdditionalInfo(info: String?) {
        additionalInfo = info
    }

    /**
     * Runs the request on the IO dispatcher; the listener is called there.
     */
    internal fun send(account: Account, method: String, body: Map<String, Any?>, listener: ResultListener) {
        scope.launch { call(account, method, body, listener) }
    }

    /**
     * Runs the request on the calling thread. No reply, or one that is not JSON, is an IOException.
     */
    internal fun call(account: Account, method: String, body: Map<String, Any?>, listener: ResultListener) {
        val key = account.accessKey
        val request = HttpRequest(url = ApiFactory.address("api${account.serverSet ?: key.serverSet ?: ""}.boldchat.com",
            "/aid/${key.accountId}/visitor/v1/$method")).apply {
            this.method = "POST"
            this.body = JSONObject(body).toString().toByteArray(Charsets.UTF_8)
            headers = mapOf("Accept" to "application/json", "Content-type" to "application/json",
                "Authorization" to getAuthorizationHeader(key.key),
                "User-Agent" to listOfNotNull(System.getProperty("http.agent"), additionalInfo).joinToString(" "))
        }
        val response = request.connect()
        val json = response.data?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
        when {
            json == null -> listener.failure(IOException(response.error?.description ?: "no answer for $method"))
            json.optString("Status") == "success" -> listener.success(json)
            else -> listener.failure(json.optInt("ErrorCode", -1), json.optString("Message"), json)
        }
    }

    /**
     * A ResultListener whose two failures are one (code, message) call; no answer is code -100.
     */
    internal abstract class Reply(private val fail: (Int, String) -> Unit) : ResultListener {
        override fun failure(errorCode: Int, errorMessage: String?, json: JSONObject?) = fail(errorCode, errorMessage ?: "")
        override fun failure(e: IOException?) = fail(-100, e?.message ?: "no answer")
    }
}
