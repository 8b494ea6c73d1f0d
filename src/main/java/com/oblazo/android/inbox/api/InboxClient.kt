/*
 * Sends the inbox REST calls through BaseClient's get, post and put helpers. Each method takes its
 * Context from the request object, appends a fixed endpoint to the base URL and asks the request
 * for its parameters. Responses go to an InboxResponse, or an InboxAuthenticationResponse for the
 * auth call, built around the caller's callback.
 */
package com.oblazo.android.inbox.api

import android.content.Context

import com.oblazo.android.commons.api.BaseClient
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.api.request.InboxAuthenticationRequest
import com.oblazo.android.inbox.api.request.InboxCountersRequest
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.api.response.InboxAuthenticationResponse
import com.oblazo.android.inbox.api.response.InboxResponse

import java.io.UnsupportedEncodingException

import org.json.JSONException

class InboxClient : BaseClient() {
    private val TAG: String = "[IND]InAppApi.Client"
    private val URL_INBOX_BASE: String = "https://inbox-api.service.example/v1"
    private val ENDPOINT_INBOX_NOTIFICATIONS = "/notification"
    /**
     * The path is appended with the {sendingId} braces left in place, and that string goes
     * unchanged to get and put.
     */
    private val ENDPOINT_INBOX_NOTIFICATIONS_WITH_SENDINGID = "/notification/{sendingId}"
    private val ENDPOINT_INBOX_COUNTER = "/counters"
    private val ENDPOINT_INBOX_AUTH = "/auth/webhook"


    private fun getApiURL(context: Context): String {
        // The URL stored in preferences wins over the built-in default. One trailing slash is
        // dropped so that endpoints starting with "/" don't produce "//", for example ".../v1/"
        // becomes ".../v1". An empty stored string makes substring throw
        // StringIndexOutOfBoundsException.
        var inBoxApiURL = CorePreferenceUtils.getInBoxApiURL(context) ?: URL_INBOX_BASE
        val lastChar = inBoxApiURL.substring(inBoxApiURL.length - 1)
        if ("/" == lastChar) {
            inBoxApiURL = inBoxApiURL.substring(0, inBoxApiURL.length-1)
        }
        return inBoxApiURL
    }

    @Throws(UnsupportedEncodingException::class)
    fun getInbox(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val context = pushRequest.context
        val url = getApiURL(context) + ENDPOINT_INBOX_NOTIFICATIONS
        val params = pushRequest.getInboxPushRequest()

        get(url, params, InboxResponse(context, callback))
    }

    fun getInboxCounter(request: InboxCountersRequest, callback: BaseCallback?) {
        val context = request.context
        val url = getApiURL(context) + ENDPOINT_INBOX_COUNTER
        val params = request.getInboxCounters()

        get(url, params, InboxResponse(context, callback))
    }


    fun getInboxPushWithSendingId(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val context = pushRequest.context
        val url = getApiURL(context) + ENDPOINT_INBOX_NOTIFICATIONS_WITH_SENDINGID
        val params = pushRequest.getInboxPushRequestWithSendingId()

        get(url, params, InboxResponse(context, callback))
    }

    fun postInboxAuth(request: InboxAuthenticationRequest, callback: BaseCallback?) {
        val context = request.context
        val url = getApiURL(context) + ENDPOINT_INBOX_AUTH
        val params = request.postInboxAuth()

        // This is the only call that posts, and the only one whose response goes to
        // InboxAuthenticationResponse.
        post(url, params, InboxAuthenticationResponse(context, callback))
    }

    fun putInboxPush(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val context = pushRequest.context
        val url = getApiURL(context) + ENDPOINT_INBOX_NOTIFICATIONS
        val params = pushRequest.putInboxPushRequest()

        // The two put methods differ only in the endpoint path and in which request builder
        // supplies the parameters.
        put(url, params, InboxResponse(context, callback))
    }

    @Throws(JSONException::class)
    fun putInboxPushWithSendingId(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val context = pushRequest.context
        val url = getApiURL(context) + ENDPOINT_INBOX_NOTIFICATIONS_WITH_SENDINGID
        val params = pushRequest.putInboxPushRequestWithSendingId()

        put(url, params, InboxResponse(context, callback))
    }
}
