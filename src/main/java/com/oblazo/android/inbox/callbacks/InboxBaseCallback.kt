/*
 * A result callback with no payload: subclasses implement onSuccess and onError. onFail and
 * showError flatten an ErrorModel or an InboxErrorModel into onError's three values, and they pass
 * a null error id through rather than dropping the error.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.models.InboxErrorModel

abstract class InboxBaseCallback(val context: Context) {

    abstract fun onSuccess()

    abstract fun onError(errorId: Int?, errorMessage: String?, descriptionMessage: String?)

    fun onFail(errorModel: ErrorModel) {
        onError(
            errorModel.errorCode.errorId,
            errorModel.errorMessage.errorMessage,
            errorModel.descriptionMessage
        )
    }

    fun showError(inboxErrorModel: InboxErrorModel) {
        onError(
            inboxErrorModel.errorCode.errorId,
            inboxErrorModel.errorMessage.errorMessage,
            inboxErrorModel.descriptionMessage
        )
    }
}
