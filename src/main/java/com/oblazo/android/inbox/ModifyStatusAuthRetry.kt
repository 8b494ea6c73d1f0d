package com.oblazo.android.inbox

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.api.InboxClient
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxNotification

/**
 * Runs after a 401 on a status change: with the fresh token stored it sends the same request
 * once more. The retry is not retried again: its errors, like a failed authentication, go to the
 * caller's callback.
 */
class ModifyStatusAuthRetry(private val context: Context,
                            private val request: InboxPushRequest,
                            private val callback: InboxNotificationsCallback?,
                            private val inbox: Inbox)
    : InboxAuthenticationCallback(context) {

    override fun onSuccess(token: String) {
        // Stored before the request is sent again.
        CorePreferenceUtils.setAuthToken(context, token)
        // This inner callback has no 401 handling of its own, so a second 401 goes to the caller
        // as an error and there is only one retry.
        InboxClient().putInboxPushWithSendingId(request, object : InboxNotificationsCallback(context) {
            override fun onSuccess(inboxNotification: InboxNotification) {
                // A successful retry takes the same path as a first-time success.
                ModifyStatusCallback(context, callback, inbox, request).onSuccess(inboxNotification)
            }

            override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                callback?.onError(errorId, errorMessage, descriptionMessage)
            }
        })
    }

    /**
     * The token could not be generated, so the status change is given up and the caller gets that
     * error.
     */
    override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
        callback?.onError(errorId, errorMessage, descriptionMessage)
    }
}
