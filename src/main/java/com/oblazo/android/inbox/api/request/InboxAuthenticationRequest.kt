/*
 * Sends a caller-filled JSON object as the request body: fill json, then call postInboxAuth, which
 * returns this same request.
 */
package com.oblazo.android.inbox.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest

import org.json.JSONObject

class InboxAuthenticationRequest(context: Context): BaseRequest(context) {

    var json: JSONObject? = JSONObject()

    fun postInboxAuth(): BaseRequest {
        this.body = json
        return this
    }

}
