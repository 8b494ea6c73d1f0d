/*
 * Passes the counters reply through unchanged. On any status from 200 to 299 it hands data to
 * onSuccess, and otherwise it hands ErrorUtils.showError for the status and message to onFail.
 * statusCode, message and data are read only after super.processData has run.
 */
package com.oblazo.android.inbox.api.response

import android.content.Context

import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inbox.Utils.InboxAuthListener

import org.json.JSONObject

class InboxCountersResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {

    private var listener: InboxAuthListener? = null

    override fun processData(
        responseCode: Int,
        responseMessage: String?,
        responseJson: JSONObject?
    ) {
        super.processData(responseCode, responseMessage, responseJson)
        if (this.statusCode in 200..299) {
            // No counter fields are parsed here, so the callback receives the raw data object.
            callback?.onSuccess(data)
        } else {
            callback?.onFail(ErrorUtils.showError(statusCode, message))
        }
    }
}
