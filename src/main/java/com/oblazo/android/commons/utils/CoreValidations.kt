package com.oblazo.android.commons.utils

import android.content.Context

object CoreValidations {

    /**
     * Check that a stored value is usable: not null, not blank and not the text "null".
     * @param value the value
     * @return boolean
     */
    fun isValidated(value: String?): Boolean {
        // The literal text "null" counts as missing, as does white space alone such as "  ".
        return value != null && value.isNotBlank() && value != "null"
    }

    /**
     * Check if the stored app key has a usable format.
     * @param context the context
     * @return boolean
     */
    @JvmStatic
    fun isAppKeyFormat(context: Context): Boolean {
        // Only presence is checked, not the key's shape.
        return isValidated(CorePreferenceUtils.getAppKey(context))
    }

    /**
     * Check if the stored external id has a usable format.
     * @param context the context
     * @return boolean
     */
    fun isExternalIdFormat(context: Context): Boolean {
        return isValidated(CorePreferenceUtils.getExternalId(context))
    }
}
