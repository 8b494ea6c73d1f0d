/*
 * Turns the application-settings reply into a callback: a success status passes the parsed data
 * on, and any other status becomes an error model built from the code and message.
 */
package com.oblazo.android.inapp.api.responses

import android.content.Context

import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.ErrorUtils

import org.json.JSONObject

/**
 * InAppApplicationResponse class
 * Class for the Application inApp response
 */
internal class InAppApplicationResponse constructor(context: Context, callback: BaseCallback?) : BaseResponse(context, callback) {

    /**
     * Process the InApp Application data result.
     */
    override fun processData(responseCode: Int, responseMessage: String?, responseJson: JSONObject?) {
        super.processData(responseCode, responseMessage, responseJson)
        // The range is inclusive, so 200 and 299 succeed, while 300 or 404 go to onFail.
        if (statusCode in 200..299) {
            callback?.onSuccess(data)
        } else {
            //CALLBACK ERROR
            callback?.onFail(ErrorUtils.showError(statusCode, message))
        }
    }

}
