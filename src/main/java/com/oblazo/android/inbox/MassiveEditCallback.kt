/*
 * Receives the reply to a PUT of inbox pushes. The response body is ignored, and only success or
 * failure reaches the caller. On a first 401 the new token is stored before the request is sent
 * again, and the retry is handled by this same instance.
 */
package com.oblazo.android.inbox

import android.content.Context

import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.api.InboxClient
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback
import com.oblazo.android.inbox.callbacks.InboxBaseCallback

import org.json.JSONObject

/**
 * Turns the response of a massive edit into the caller's InboxBaseCallback. A 401 gets a fresh
 * token and one retry of the same request, whose result goes straight to the caller.
 */
class MassiveEditCallback(private val callback: InboxBaseCallback?,
                          private val context: Context,
                          private val request: InboxPushRequest) : BaseCallback() {

    /**
     * Kept per instance, so a second 401 from the retry goes to the caller's onFail instead of
     * starting another token request.
     */
    private var retried = false

    override fun onSuccess(data: JSONObject?) {
        callback?.onSuccess()
    }

    override fun onFail(errorModel: ErrorModel) {
        if (errorModel.errorCode.errorId == 401 && !retried) {
            retried = true
            Inbox.generateAuthToken(context, object : InboxAuthenticationCallback(context) {
                override fun onSuccess(token: String) {
                    CorePreferenceUtils.setAuthToken(context, token)
                    InboxClient().putInboxPush(request, this@MassiveEditCallback)
                }

                // A failed token request reports through onError, while other failures reach the
                // caller through onFail with the full ErrorModel.
                override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                    callback?.onError(errorId, errorMessage, descriptionMessage)
                }
            })
        } else callback?.onFail(errorModel)
    }
}
