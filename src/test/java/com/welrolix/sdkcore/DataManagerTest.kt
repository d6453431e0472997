/*
 * Runs DataManager.fetchData against a JDK HttpServer on a free loopback port, which is started
 * before each test and stopped after it. One test checks that a 200 body is parsed into the
 * callback's type; another checks that a 404 becomes NRError.NotFoundError carrying the server's
 * error text. fetch waits by running the Robolectric main looper until a callback fills the
 * result, so that work posted to that looper can run.
 */
package com.welrolix.sdkcore

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.welrolix.convesationui.R
import com.welrolix.sdkcore.model.EventResponse
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import java.lang.reflect.Type
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, and fetch reads the chosen port back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/track" -> 200 to """{"sid":"${exchange.requestURI.query}"}"""
                else -> 404 to """{"error":"Conversation_not_found"}"""
            }
            val bytes = body.toByteArray()
            // The length passed here must be the byte count, not the character count, or the
            // response body would not match it.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun fetch(path: String): Pair<EventResponse?, NRError?> {
        var result: Pair<EventResponse?, NRError?>? = null
        val url = "http://127.0.0.1:${server.address.port}$path"
        DataManager.instance.fetchData(HttpRequest(url = url), object : OnDataResponse<EventResponse> {
            override fun getType(): Type = EventResponse::class.java
            override fun onResponse(response: Response<EventResponse>) { result = response.data to null }
            override fun onError(error: NRError) { result = null to error }
        })
        // If no callback arrives within 10 seconds, result stays null and the !! on the return
        // line throws, which fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun successBodyIsParsedIntoTheCallbackType() {
        val (data, error) = fetch("/track?id=7")
        assertNull(error)
        assertEquals("id=7", data?.sessionId)
    }

    @Test
    fun notFoundStatusBecomesNotFoundError() {
        val (data, error) = fetch("/missing")
        assertNull(data)
        assertEquals(NRError.NotFoundError, error?.errorCode)
        assertEquals("Conversation_not_found", error?.description)
    }

    @Test
    fun projectResourcesAreLinked() {
        // Checks that resources from the conversation UI module resolve in the Robolectric test
        // application.
        assertEquals("Chat SDK sample", RuntimeEnvironment.getApplication().getString(R.string.app_name))
    }
}
