/*
 * Builds InboxErrorModel values by pairing an InboxErrorCode with the InboxErrorMessage at the
 * same ordinal.
 */
package com.oblazo.android.inbox.Utils

import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxErrorMessage
import com.oblazo.android.inbox.models.InboxErrorModel

object InboxErrorUtils {
    fun showError(errorCode: InboxErrorCode, messageDescription: String?): InboxErrorModel {
        // The message is picked by the code's ordinal, so both enums must list their entries in
        // the same order.
        return InboxErrorModel(InboxErrorCode.values()[errorCode.ordinal],
                InboxErrorMessage.values()[errorCode.ordinal],
                messageDescription)
    }

    fun showError(errorId: Int?, messageDescription: String?): InboxErrorModel {
        // Ordinal 0 is the fallback when no code's errorId matches, including a null errorId. If
        // several codes share an id, the last one wins.
        var errorNum = 0
        for (value in InboxErrorCode.values()) {
            if (value.errorId == errorId) {
                errorNum = value.ordinal
            }
        }
        return InboxErrorModel(InboxErrorCode.values()[errorNum],
                InboxErrorMessage.values()[errorNum],
                messageDescription)
    }
}
