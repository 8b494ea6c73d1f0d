package com.oblazo.android.push.utils

import com.oblazo.android.push.models.PushErrorCode
import com.oblazo.android.push.models.PushErrorMessage
import com.oblazo.android.push.models.PushErrorModel

object PushErrorUtils {
    /**
     * Function that builds the model of a push error
     * @param errorCode PushErrorCode code of the error presented
     * @param messageDescription String description of the error
     * @return PushErrorModel() the model of the error
     */
    fun showError(errorCode: PushErrorCode, messageDescription: String?): PushErrorModel {
        // This relies on PushErrorCode and PushErrorMessage having matching declaration order,
        // because the message is picked by the code's ordinal.
        val number = errorCode.ordinal
        return PushErrorModel(
            PushErrorCode.values()[number],
            PushErrorMessage.values()[number],
            messageDescription
        )

    }

    /**
     * Function that builds the model of a push error
     * @param errorId int error ID of the error presented
     * @param messageDescription String description of the error
     * @return PushErrorModel presented by the method
     */
    fun showError(errorId: Int?, messageDescription: String?): PushErrorModel {
        // An unknown or null errorId keeps index 0, the first declared code.
        var number = 0

        // The loop does not stop at the first match, so if ids repeat, the last matching code
        // wins.
        for (error in PushErrorCode.values()) {
            if (error.errorId == errorId) {
                number = error.ordinal
            }
        }
        return PushErrorModel(
            PushErrorCode.values()[number],
            PushErrorMessage.values()[number],
            messageDescription
        )
    }
}
