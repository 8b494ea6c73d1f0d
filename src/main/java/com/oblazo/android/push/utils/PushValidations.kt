package com.oblazo.android.push.utils

import android.content.Context

import com.oblazo.android.commons.Constants
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.Log

object PushValidations {

    /**
     * Check if the format of deviceId is correct.
     * @param deviceId
     * @return boolean
     */
    @JvmStatic
    fun isDeviceIdFormat(deviceId: String?): Boolean {
        return CoreValidations.isValidated(deviceId)
    }

    /**
     * A device request needs a stored app key and a stored device id.
     */
    fun isValidFormatRequest(context: Context): Boolean {
        val logger = Log("[IND]Validations")
        // The app key is checked first, so at most one warning is logged per call.
        return if (!CoreValidations.isAppKeyFormat(context)) {
            logger.w("appKey is null or empty").writeLog()
            false
        } else if (!isDeviceIdFormat(CorePreferenceUtils.getDeviceId(context))) {
            logger.w("deviceId is null or empty").writeLog()
            false
        } else true
    }

    /**
     * A PUT with an unchanged device is sent again once PUSH_REQUEST_TIMESTAMP has passed.
     */
    fun isPutRequestExceed(lastTimeStampRequested: Long): Boolean {
        // Strict: exactly PUSH_REQUEST_TIMESTAMP ms after the last PUT is not yet exceeded. A
        // stored 0 always counts as exceeded.
        return System.currentTimeMillis() - lastTimeStampRequested > Constants.PUSH_REQUEST_TIMESTAMP
    }
}
