/*
 * Builds an Inbox from a successful JSON response, using the stored context, and hands it to the
 * subclass's onSuccess(inbox). Any exception on that path is turned into an INBOX_GENERAL_ERROR
 * and routed through showError. Both onFail and showError reach onError only when the error
 * carries a non-null id; otherwise the failure ends silently.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.Inbox
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxErrorModel
import org.json.JSONObject

abstract class InboxCallback(val context: Context) : BaseCallback() {

    override fun onSuccess(json: JSONObject?) {
        try {
            // A null response fails this cast; that, a parse error or an exception from the
            // subclass handler is reported through onError.
            val inbox = Inbox(context, json as JSONObject)
            onSuccess(inbox)
        } catch (e: Exception) {
            e.printStackTrace()
            showError(InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, e.localizedMessage))
        }
    }

    abstract fun onSuccess(inbox: Inbox)

    /**
     * A null errorId skips the call entirely, so subclasses never see a null id from this path.
     */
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
