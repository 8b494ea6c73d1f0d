package com.oblazo.android.commons.utils

import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorMessage
import com.oblazo.android.commons.models.ErrorModel

object ErrorUtils {

    /**
     * Show error with a description message
     * @param errorCode errorCode
     * @param messageDescription Message of error
     * @return errorModel
     */
    fun showError(errorCode: ErrorCode, messageDescription: String?): ErrorModel {
        // ErrorMessage has an entry that ErrorCode lacks, so the message is paired by name, not
        // by position.
        return ErrorModel(errorCode, ErrorMessage.valueOf(errorCode.name), messageDescription)
    }

    /**
     * Show error with a description message
     * @param errorId errorCode int value
     * @param messageDescription Message of error
     * @return errorModel, GENERAL_ERROR for an unknown or null errorId
     */
    fun showError(errorId: Int?, messageDescription: String?): ErrorModel {
        // The first matching id wins; null or an id with no entry becomes GENERAL_ERROR instead of
        // failing the lookup.
        val errorCode = ErrorCode.values().firstOrNull { it.errorId == errorId } ?: ErrorCode.GENERAL_ERROR
        return showError(errorCode, messageDescription)
    }
}
