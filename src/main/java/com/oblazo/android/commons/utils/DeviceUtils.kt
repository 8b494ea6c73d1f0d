package com.oblazo.android.commons.utils

import android.content.Context

import com.oblazo.android.commons.models.ErrorCode

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DeviceUtils {

    /**
     * Keyed hash of data, as lowercase hex.
     * @param context the context
     * @param algorithm the Mac algorithm, e.g. HmacSHA256
     * @param key the key
     * @param data the data
     * @return the hash, null when key or data is missing or the algorithm is unknown
     */
    fun hMac(context: Context, algorithm: String, key: String?, data: String?): String? {
        // A missing key or data gives null without logging.
        if (key == null || data == null) return null
        return try {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm))
            // Two hex digits per byte: HmacSHA256's 32 bytes become 64 characters.
            mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The context is needed only for this log.
            Log("[IND]DeviceUtils", context).e(ErrorUtils.showError(ErrorCode.GENERAL_ERROR, e.localizedMessage)).writeLog()
            null
        }
    }
}
