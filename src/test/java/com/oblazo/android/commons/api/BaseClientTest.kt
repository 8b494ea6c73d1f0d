/*
 * Tests BaseClient.get against a local HTTP server on a free loopback port, checking the request
 * it sends and how the JSON reply reaches a callback. The server handler records the method, URI
 * and Content-Type in `seen` and answers with a statusCode/message/data object whose status and
 * data depend on the path. `call` builds an application request, wraps the callback in a
 * BaseResponse subclass and idles the main looper until a result arrives. The last test checks
 * ErrorUtils' code-to-message pairing without any network.
 */
package com.oblazo.android.commons.api

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblazo.android.commons.api.requests.BaseApplicationRequest
import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorMessage
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BaseClientTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var server: HttpServer
    /**
     * Written on the server's handler thread and read by the test after `call` returns, so it
     * holds only the most recent request.
     */
    private var seen = ""

    @Before
    fun startServer() {
        // The first test's expected query carries appKey=app-key-1, so this value must match it.
        CorePreferenceUtils.setAppKey(context, "app-key-1")
        // Port 0 lets the system pick a free port, which the tests read back through
        // server.address.port; a backlog of 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen = exchange.requestMethod + " " + exchange.requestURI + " " +
                    exchange.requestHeaders.getFirst("Content-Type")
            // Only /fail answers 500, and the same value goes into both the HTTP status and the
            // statusCode field.
            val status = if (exchange.requestURI.path == "/fail") 500 else 200
            // For /empty the data field is JSON null; the first test expects that to reach
            // onSuccess as an empty JSONObject.
            val body = JSONObject().put("statusCode", status).put("message", "m")
                .put("data", if (exchange.requestURI.path == "/empty") JSONObject.NULL else JSONObject().put("path", exchange.requestURI.path))
                .toString().toByteArray()
            // The content length is sent before the body, and closing the stream through use ends
            // the exchange.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /**
     * A zero delay stops the server at once so the next test can bind a fresh one.
     */
    @After
    fun stopServer() = server.stop(0)

    /**
     * Returns whichever callback fired: a JSONObject on success or an ErrorModel on failure.
     */
    private fun call(url: String): Any {
        var result: Any? = null
        // The two channels turn into repeated channel parameters in the query that the first test
        // expects.
        val request = BaseApplicationRequest(context, listOf("push", "inapp")).getApplicationRequest()
        val response = object : BaseResponse(context, object : BaseCallback() {
            override fun onSuccess(data: JSONObject) { result = data }
            override fun onFail(error: ErrorModel) { result = error }
        }) {
            // The super call stores statusCode, message and data first; the override then sends
            // 200 to onSuccess and any other code to onFail through ErrorUtils.
            override fun processData(statusCode: Int, message: String?, data: JSONObject?) {
                super.processData(statusCode, message, data)
                if (this.statusCode == 200) callback.onSuccess(this.data)
                else callback.onFail(ErrorUtils.showError(this.statusCode, this.message))
            }
        }
        BaseClient.get(url, request, response)
        // If no callback fires within 10 seconds, result stays null and the !! below throws, which
        // fails the test.
        val end = System.currentTimeMillis() + 10000
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Idling the main looper runs any work posted there, such as the callback delivery.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun requestReachesServerAndEnvelopeDataReachesOnSuccess() {
        val data = call("http://127.0.0.1:${server.address.port}/application") as JSONObject
        assertEquals("/application", data.getString("path"))
        // The recorded line is method, path with query, then Content-Type, in the order the
        // handler built it.
        assertEquals("GET /application?appKey=app-key-1&platform=android&channel=push&channel=inapp application/json", seen)
        assertEquals(0, (call("http://127.0.0.1:${server.address.port}/empty") as JSONObject).length())
    }

    @Test
    fun serverErrorAndRefusedConnectionReachOnFail() {
        val serverError = call("http://127.0.0.1:${server.address.port}/fail") as ErrorModel
        assertEquals(ErrorCode.API_SERVER_ERROR, serverError.errorCode)
        // The port is saved before stopping, so the next call targets an address with no listener
        // and the connection is refused.
        val port = server.address.port
        server.stop(0)
        val refused = call("http://127.0.0.1:$port/application") as ErrorModel
        assertEquals(ErrorCode.GENERAL_ERROR, refused.errorCode)
    }

    @Test
    fun errorUtilsPairsCodesAndMessagesByName() {
        // Each code maps to the ErrorMessage of the same name; 4801 maps to IN_APP_NOT_ENABLED,
        // and an unknown code such as 12345 becomes GENERAL_ERROR whatever message is passed.
        val model = ErrorUtils.showError(ErrorCode.BAD_REQUEST_SERVER_ERROR, null)
        assertEquals(ErrorMessage.BAD_REQUEST_SERVER_ERROR, model.errorMessage)
        assertEquals(ErrorMessage.IN_APP_NOT_ENABLED, ErrorUtils.showError(4801, null).errorMessage)
        assertEquals(ErrorCode.GENERAL_ERROR, ErrorUtils.showError(12345, "x").errorCode)
    }
}
