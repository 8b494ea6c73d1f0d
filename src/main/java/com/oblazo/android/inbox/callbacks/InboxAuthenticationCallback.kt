/*
 * Pulls the token out of a successful JSON response and passes it to the subclass's
 * onSuccess(token). A null response triggers neither success nor error. A response without a
 * "token" key gives an empty token. Exceptions raised while reading the token or inside the
 * subclass handler are wrapped as an INBOX_GENERAL_ERROR, which showError unpacks into onError's
 * three values.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxErrorModel
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

abstract class InboxAuthenticationCallback(context: Context) : BaseCallback() {

    private val TOKEN = "token"

    override fun onSuccess(json: JSONObject?) {
        try {
            json?.let {
                var token = ""
                if (json.has(TOKEN)) {
                    token = json.getString(TOKEN)
                }
                // Anything thrown here, including from the subclass handler, is reported through
                // onError.
                onSuccess(token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showError(InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, e.localizedMessage))
        }
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    abstract fun onSuccess(token: String)

    /**
     * An error whose id is null is dropped here, so onError is not called for it.
     */
    override fun onFail(errorModel: ErrorModel) {
        errorModel.errorCode.errorId?.let {
            onError(it, errorModel.errorMessage.errorMessage, errorModel.descriptionMessage)
        }
    }

    /**
     * Follows the same null-id rule as onFail, but applies it to locally built InboxErrorModel
     * values.
     */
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
