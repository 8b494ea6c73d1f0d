/*
 * Parses a successful JSON response into a single InboxNotification for the subclass's
 * onSuccess(inboxNotification). The notification is built with a null last-access value, so its
 * read flag always stays false. A null response fails the cast, and that failure, like any other
 * exception, becomes an INBOX_GENERAL_ERROR passed to showError. onFail and showError forward to
 * onError only when the error id is non-null.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxErrorModel
import com.oblazo.android.inbox.models.InboxNotification
import org.json.JSONObject

abstract class InboxNotificationsCallback(val context: Context) : BaseCallback() {
    override fun onSuccess(json: JSONObject?) {
        try {
            val inboxNotification = InboxNotification(context, json as JSONObject, null)
            onSuccess(inboxNotification)
        } catch (e: Exception) {
            // Cast and parse failures end here and are reported through onError.
            e.printStackTrace()
            showError(InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, e.localizedMessage))
        }
    }

    abstract fun onSuccess(inboxNotification: InboxNotification)

    override fun onFail(errorModel: ErrorModel) {
        errorModel.errorCode.errorId?.let {
            onError(it, errorModel.errorMessage.errorMessage, errorModel.descriptionMessage)
        }
    }

    fun showError(inboxErrorModel: InboxErrorModel) {
        inboxErrorModel.errorCode.errorId?.let {
            onError(
                it,
                inboxErrorModel.errorMessage.errorMessage,
                inboxErrorModel.descriptionMessage
            )
        }
    }
}
