/*
 * Handles the reply from the application request. It wraps the JSON in an InAppApplication, and
 * when the application is enabled it prunes the in-app cache and hands the application to the
 * subclass. Otherwise it reports a not-enabled error.
 */
package com.oblazo.android.inapp.callbacks

import android.content.Context
import android.util.Log

import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorMessage
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inapp.models.InAppApplication

import org.json.JSONObject

internal abstract class InAppApplicationCallback(val context: Context, val TAG: String) : BaseCallback() {

    override fun onSuccess(json: JSONObject?) {
        val inAppApplication = InAppApplication(context, json, false)
        if (inAppApplication.enabled) {
            // updateCache returns how many cached rows it removed, and the log line is written
            // only when that count is above zero.
            val inAppsDeleted = inAppApplication.updateCache()
            if (inAppsDeleted > 0) {
                Log.d(TAG, "Deleted $inAppsDeleted inapp cache from database")
            }
            onSuccess(inAppApplication)
        } else {
            onFail(ErrorModel(ErrorCode.IN_APP_NOT_ENABLED, ErrorMessage.IN_APP_NOT_ENABLED, null))
        }
    }

    /**
     * The default body ignores errors, including the not-enabled case above, unless a subclass
     * overrides it.
     */
    override fun onFail(errorModel: ErrorModel?) {}

    abstract fun onSuccess(inAppApplication: InAppApplication)

}
