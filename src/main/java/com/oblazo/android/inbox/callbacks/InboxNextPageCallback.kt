/*
 * Declares the result contract for loading another page: success delivers the Inbox along with the
 * notifications just added. showError converts an InboxErrorModel into onError's three values and
 * passes a null id through unchanged.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.inbox.Inbox
import com.oblazo.android.inbox.models.InboxErrorModel
import com.oblazo.android.inbox.models.InboxNotification

abstract class InboxNextPageCallback(val context: Context) {

    abstract fun onSuccess(inbox: Inbox, newNotifications: ArrayList<InboxNotification>)

    abstract fun onError(errorId: Int?, errorMessage: String?, descriptionMessage: String?)

    fun showError(inboxErrorModel: InboxErrorModel) {
        onError(
            inboxErrorModel.errorCode.errorId,
            inboxErrorModel.errorMessage.errorMessage,
            inboxErrorModel.descriptionMessage
        )
    }
}
