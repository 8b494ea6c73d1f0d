/*
 * Checks that the stored app key and device id have a usable format before requests are sent, and
 * logs a warning for each one that fails.
 */
package com.oblazo.android.inbox.Utils

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.Log

object InboxValidations {

    @JvmStatic
    fun isDeviceIdFormat(deviceId: String?): Boolean{
        // Rejects null, blank, the literal text "null" and anything shorter than 8 characters, so
        // a 7-character id fails and an 8-character one passes.
        return (deviceId != null && !deviceId.isBlank() && deviceId != "null" && deviceId.length >= 8)
    }

    fun isValidFormatRequest(context: Context): Boolean {
        val log = Log("[IND]Validations")
        var isValidFormat = true
        val deviceId = CorePreferenceUtils.getDeviceId(context)
        if (!CoreValidations.isAppKeyFormat(context)) {
            isValidFormat = false
            log.w("appKey is null or empty").writeLog()
        }
        // This runs even when the app key check has failed, so each bad value gets its own
        // warning.
        if (!isDeviceIdFormat(deviceId)) {
            isValidFormat = false
            log.w("deviceId is null or empty").writeLog()
        }
        return isValidFormat
    }
}
