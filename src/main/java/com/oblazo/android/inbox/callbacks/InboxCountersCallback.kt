/*
 * Parses a successful JSON response into InboxCounters and delivers it to the subclass's
 * onSuccess(inboxCounters). A JSONException from a mistyped counter, or any exception from the
 * subclass handler, becomes an INBOX_GENERAL_ERROR sent through showError. Errors reach onError
 * only when their id is non-null.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.models.InboxCounters
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxErrorModel
import org.json.JSONObject

abstract class InboxCountersCallback(context: Context) : BaseCallback() {
    override fun onSuccess(json: JSONObject?) {
        try {
            // A null response is skipped quietly, so neither success nor error is reported for it.
            json?.let {
                onSuccess(InboxCounters(it))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showError(InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, e.localizedMessage))
        }
    }

    abstract fun onSuccess(inboxCounters: InboxCounters)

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
