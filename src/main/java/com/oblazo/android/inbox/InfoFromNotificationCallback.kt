/*
 * Sits between InboxClient and the caller. The client reports to this object, which either passes
 * the result on or, on a first 401, stores a new token and sends the stored request again with
 * itself as receiver, so the retried reply comes back through these same methods.
 */
package com.oblazo.android.inbox

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.api.InboxClient
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxNotification

/**
 * Wraps a caller's callback for one notification's info. A 401 gets a fresh token and one retry
 * of the same request. The notification is marked read against the inbox's last access, as
 * ModifyStatusCallback does.
 */
class InfoFromNotificationCallback(context: Context,
                                   private val callback: InboxNotificationsCallback?,
                                   private val inbox: Inbox,
                                   private val request: InboxPushRequest)
    : InboxNotificationsCallback(context) {

    /**
     * Set before the token is requested, so a 401 on the retried call, which reaches this same
     * instance, is passed to the caller instead of looping.
     */
    private var retried = false

    override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
        if (errorId == 401 && !retried) {
            retried = true
            Inbox.generateAuthToken(context, object : InboxAuthenticationCallback(context) {
                override fun onSuccess(token: String) {
                    CorePreferenceUtils.setAuthToken(context, token)
                    InboxClient().getInboxPushWithSendingId(request, this@InfoFromNotificationCallback)
                }

                override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                    callback?.onError(errorId, errorMessage, descriptionMessage)
                }
            })
        } else callback?.onError(errorId, errorMessage, descriptionMessage)
    }

    override fun onSuccess(inboxNotification: InboxNotification) {
        try {
            if (inboxNotification.sentAt != null && inbox.lastAccess != null) {
                // Only a notification sent strictly before the last access is marked. With sentAt
                // 10:00 and lastAccess 11:00, read becomes true; equal times leave read as it
                // came. A null on either side skips the check.
                if (inboxNotification.sentAt!! < inbox.lastAccess!!) {
                    inboxNotification.read = true
                }
            }
            callback?.onSuccess(inboxNotification)
        } catch (e: Exception) {
            callback?.showError(
                    InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR,
                            "getInfoFromNotification: ${e.localizedMessage}"))
        }
    }
}
