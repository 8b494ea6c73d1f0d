package com.oblazo.android.inapp.Utils

import com.oblazo.android.inapp.models.InAppErrorCode
import com.oblazo.android.inapp.models.InAppErrorMessage
import com.oblazo.android.inapp.models.InAppErrorModel

object InAppErrorUtils {

    /**
     * Show error with a description message
     * @param errorCode errorCode
     * @param messageDescription Message of error
     * @return errorModel
     */
    fun showError(errorCode: InAppErrorCode, messageDescription: String?): InAppErrorModel {
        // Both lookups use the code's ordinal, so InAppErrorCode and InAppErrorMessage must
        // declare their entries in the same order and count.
        return InAppErrorModel(
            InAppErrorCode.values()[errorCode.ordinal],
            InAppErrorMessage.values()[errorCode.ordinal],
            messageDescription
        )
    }

    /**
     * Show error with a description message
     * @param errorId errorCode int value
     * @param messageDescription Message of error
     * @return errorModel
     */
    fun showError(errorId: Int?, messageDescription: String?): InAppErrorModel {
        // An unknown or null errorId falls back to the first enum entry. If several codes share an
        // errorId, the last match wins.
        var index = 0
        for (code in InAppErrorCode.values()) {
            if (code.errorId == errorId) {
                index = code.ordinal
            }
        }
        return InAppErrorModel(
            InAppErrorCode.values()[index],
            InAppErrorMessage.values()[index],
            messageDescription
        )
    }
}
