/*
 * Builds CustomerErrorModel values by pairing a CustomerErrorCode with the CustomerErrorMessage at
 * the same ordinal. Both enums must therefore list their entries in matching order, and the
 * message enum must be at least as long as the code enum.
 */
package com.oblazo.android.customer.utils

import com.oblazo.android.customer.models.CustomerErrorCode
import com.oblazo.android.customer.models.CustomerErrorMessage
import com.oblazo.android.customer.models.CustomerErrorModel

internal object CustomerErrorUtils {

    fun showError(errorCode: CustomerErrorCode, messageDescription: String?): CustomerErrorModel {
        return CustomerErrorModel(
            CustomerErrorCode.values()[errorCode.ordinal],
            CustomerErrorMessage.values()[errorCode.ordinal],
            messageDescription
        )
    }

    /**
     * Scans every code and keeps the ordinal of the last one whose errorId equals the argument.
     * When nothing matches, index 0 is used, so unknown ids map to the first entry of both enums.
     */
    fun showError(errorId: Int?, messageDescription: String?): CustomerErrorModel {
        var errorIndex = 0
        CustomerErrorCode.values().forEach {
            if (it.errorId == errorId) {
                errorIndex = it.ordinal
            }
        }
        return CustomerErrorModel(
            CustomerErrorCode.values()[errorIndex],
            CustomerErrorMessage.values()[errorIndex],
            messageDescription
        )
    }
}
