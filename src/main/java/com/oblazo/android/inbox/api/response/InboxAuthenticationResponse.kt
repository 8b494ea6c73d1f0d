/*
 * Handles the authentication reply. On any status from 200 to 299, it reads the token field from
 * data and stores it with setAuthToken, where the inbox request classes look it up for their
 * Bearer header. It then passes data to onSuccess. Any other status goes to onFail with the result
 * of ErrorUtils.showError.
 */
package com.oblazo.android.inbox.api.response

import android.content.Context

import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils

import org.json.JSONObject

class InboxAuthenticationResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {

    private val TOKEN: String = "token"

    override fun processData(
        responseCode: Int,
        responseMessage: String?,
        responseJson: JSONObject?
    ) {
        super.processData(responseCode, responseMessage, responseJson)
        if (this.statusCode in 200..299) {
            val token = data?.getString(TOKEN)
            // The token is stored before onSuccess runs, so requests built inside the callback can
            // already read it.
            CorePreferenceUtils.setAuthToken( context, token)
            callback?.onSuccess(data)
        } else {
            callback?.onFail(ErrorUtils.showError(statusCode, message))
        }
    }
}
