package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.Inbox
import com.oblazo.android.inbox.models.InboxErrorModel
import org.json.JSONObject

abstract class InboxCallback(val context: Context) : BaseCallback() {

    override fun onSuccess(json: JSONObject?) {
        try {
            // A null response fails this cast, and the exception is only printed, so no callback
            // of either kind fires.
            val inbox = Inbox(context, json as JSONObject)
            // Exceptions from the subclass handler are swallowed by the same catch.
            onSuccess(inbox)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    abstract fun onSuccess(inbox: Inbox)

    override fun onFail(errorModel: ErrorModel) {
        // Failures with a null error id never reach onError.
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
