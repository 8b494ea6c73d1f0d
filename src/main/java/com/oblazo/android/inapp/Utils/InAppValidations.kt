package com.oblazo.android.inapp.Utils

import android.content.Context

import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.Log

object InAppValidations {

    /**
     * Check if the format of deviceId is correct.
     * @param deviceId
     * @return boolean
     */
    fun isDeviceIdFormat(deviceId: String?): Boolean {
        if (deviceId != null) {
            // Blank strings, the literal "null" and anything under 8 characters are rejected. For
            // example, "1234567" fails and "12345678" passes.
            if (!deviceId.isBlank() && deviceId != "null" && deviceId.length >= 8) {
                return true
            }
        }
        return false
    }


    fun isValidFormatRequest(context: Context): Boolean {
        val logger = Log("[IND]Validations")

        // Check if the format is correct
        return if (!CoreValidations.isAppKeyFormat(context)) {
            logger.w("appKey is null or empty").writeLog()
            false
        } else true
    }

}
