/*
 * Runs every API call on a cached thread pool using HttpURLConnection, with JSON bodies and a
 * 30-second connect and read timeout. Each result, including one caused by an exception, reaches
 * the response's processData on the main looper.
 */
package com.oblazo.android.commons.api

import android.os.Handler
import android.os.Looper

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.models.ErrorCode

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Sends the API requests: each call runs off the main thread and its result reaches the response
 * on the main thread.
 */
open class BaseClient {

    companion object {
        private const val TIMEOUT = 30000
        /**
         * Cached pool: a thread is created whenever none is idle, so calls run concurrently and
         * may answer in any order.
         */
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun get(url: String, request: BaseRequest, response: BaseResponse?) = send("GET", url, request, response)

        @JvmStatic
        fun post(url: String, request: BaseRequest, response: BaseResponse?) = send("POST", url, request, response)

        @JvmStatic
        fun put(url: String, request: BaseRequest, response: BaseResponse?) = send("PUT", url, request, response)

        @JvmStatic
        fun delete(url: String, request: BaseRequest, response: BaseResponse?) = send("DELETE", url, request, response)

        /**
         * The URL is getPath(url) followed by params. Every method except GET writes the body as
         * UTF-8. A blank or missing body leaves json null, and any exception turns into the
         * general error code with the exception's message. With a null response the request is
         * still sent and its result is dropped.
         */
        private fun send(method: String, url: String, request: BaseRequest, response: BaseResponse?) {
            executor.execute {
                var statusCode: Int
                var message: String?
                var json: JSONObject? = null
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(request.getPath(url) + request.params).openConnection() as HttpURLConnection
                    connection.requestMethod = method
                    connection.connectTimeout = TIMEOUT
                    connection.readTimeout = TIMEOUT
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Only the first two entries are used, as header name and value.
                    request.addHeaders()?.let { connection.setRequestProperty(it[0], it[1]) }
                    if (method != "GET") {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }
                    }
                    statusCode = connection.responseCode
                    message = connection.responseMessage
                    // Codes of 400 or more read the error stream; a 404, for example, still yields
                    // its JSON body.
                    val stream = if (statusCode < 400) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() }
                    if (!text.isNullOrBlank()) {
                        json = JSONObject(text)
                    }
                } catch (e: Exception) {
                    statusCode = ErrorCode.GENERAL_ERROR.errorId!!
                    message = e.localizedMessage
                } finally {
                    connection?.disconnect()
                }
                response?.let {
                    // Posting to the main looper puts every processData call on the main thread,
                    // whichever worker ran the request.
                    Handler(Looper.getMainLooper()).post { it.processData(statusCode, message, json) }
                }
            }
        }
    }
}
