/*
 * Wraps a caller's InboxNotificationsCallback for a status-changing request. A 401 error asks
 * Inbox for a new auth token and hands the same request, callback and inbox to
 * ModifyStatusAuthRetry, while other errors pass straight to the caller. On success the
 * notification is marked read if it was sent before the inbox's lastAccess, and is then forwarded.
 */
package com.oblazo.android.inbox

import android.content.Context

import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxNotification

class ModifyStatusCallback(context: Context,
                           private val callback: InboxNotificationsCallback?,
                           private val inbox: Inbox,
                           private val request: InboxPushRequest)
    : InboxNotificationsCallback(context) {
    override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
        if (errorId == 401) {
            // Token expired: re-authenticate and retry the request
            Inbox.generateAuthToken(context, ModifyStatusAuthRetry(context, request, callback, inbox))
        } else callback?.onError(errorId, errorMessage, descriptionMessage)
    }

    override fun onSuccess(inboxNotification: InboxNotification) {
        try {
            if (inboxNotification != null) {
                if (inboxNotification.sentAt != null && inbox.lastAccess != null) {
                    // The strict < leaves a notification sent exactly at lastAccess unchanged, and
                    // this path can only set read to true, never clear it.
                    if (inboxNotification.sentAt!! < inbox.lastAccess!!) {
                        inboxNotification.read = true
                    }
                }
            }
            callback?.onSuccess(inboxNotification)
        } catch (e: Exception) {
            // Any exception from the marking step or from the caller's onSuccess becomes a general
            // inbox error model passed to showError.
            callback?.showError(
                    InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR,
                            "modifyStatusFromNotification: ${e.localizedMessage}"))
        }
    }
}
