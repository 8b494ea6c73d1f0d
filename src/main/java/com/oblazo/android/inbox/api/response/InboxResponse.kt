/*
 * Handles inbox replies. On any status from 200 to 299, it saves the reply's externalCode as the
 * external id in preferences and then passes data to onSuccess. The inbox request classes read
 * that id when they are constructed and build their externalId query parameter from it, so only
 * requests created afterwards see the new value. Any other status goes to onFail with the result
 * of ErrorUtils.showError.
 */
package com.oblazo.android.inbox.api.response

import android.content.Context

import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inbox.Utils.InboxAuthListener

import org.json.JSONException
import org.json.JSONObject

class InboxResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {

    private var listener: InboxAuthListener? = null

    private val JSON_EXTERNAL_CODE = "externalCode"

    /**
     * Returns null when the key is absent. A JSONException from getString is caught and logged by
     * processData.
     */
    fun getExternalIdFromJson(json: JSONObject): String? {
        return if (json.has(JSON_EXTERNAL_CODE)) json.getString(JSON_EXTERNAL_CODE) else null
    }

    override fun processData(
        responseCode: Int,
        responseMessage: String?,
        responseJson: JSONObject?
    ) {
        super.processData(responseCode, responseMessage, responseJson)
        if (this.statusCode in 200..299) {

            try {
                val externalId = getExternalIdFromJson(data!!)
                // An absent externalCode leaves the stored external id unchanged.
                if (externalId != null){
                    CorePreferenceUtils.setExternalId(context, externalId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // onSuccess runs even when no externalCode was found or reading it threw a
            // JSONException.
            callback?.onSuccess(data)
        } else {
            callback?.onFail(ErrorUtils.showError(statusCode, message))
        }
    }
}
