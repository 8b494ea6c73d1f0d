/*
 * Turns a finished customer call into a callback. After the base processing, any 2xx status passes
 * the response data to onSuccess. Every other status passes an error built from the status and
 * message to onFail.
 */
package com.oblazo.android.customer.api.responses

import android.content.Context
import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.ErrorUtils
import org.json.JSONObject

/**
 * CustomerResponse
 * Respuesta de las peticiones del cliente.
 */

class CustomerResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {

    override fun processData(responseCode: Int, responseMessage: String?, responseJson: JSONObject?) {
        // Runs first because the branch below reads the inherited statusCode, data and message.
        super.processData(responseCode, responseMessage, responseJson)
        when (statusCode) {
            in 200..299 -> {
                callback?.onSuccess(data)
            }
            else -> {
                callback?.onFail(ErrorUtils.showError(statusCode, message))
            }
        }
    }
}
