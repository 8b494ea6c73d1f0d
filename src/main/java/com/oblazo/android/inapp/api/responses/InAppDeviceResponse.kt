/*
 * Handles the reply to the device post. On a success status it reads the device id from the
 * returned data, stores it in preferences if it passes the format check, and then reports success.
 * Any other status reports an error built from the code and message.
 */
package com.oblazo.android.inapp.api.responses

import android.content.Context

import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inapp.Utils.InAppValidations
import com.oblazo.android.inapp.models.InAppDevice

import org.json.JSONException
import org.json.JSONObject

/**
 * InAppDeviceResponse class
 * Class for the Device inApp response
 */
internal class InAppDeviceResponse constructor(context: Context, callback: BaseCallback?) : BaseResponse(context, callback) {
    /**
     * Process the InApp device data result.
     */
    override fun processData(responseCode: Int, responseMessage: String?, responseJson: JSONObject?) {
        super.processData(responseCode, responseMessage, responseJson)
        if (statusCode in 200..299) {
            try {
                val deviceId = InAppDevice(context).getDeviceIdFromJson(data)
                // A malformed id is not saved, so the device id stored earlier stays in use.
                if (InAppValidations.isDeviceIdFormat(deviceId)) {
                    CorePreferenceUtils.setDeviceId(context, deviceId)
                }
            } catch (je: JSONException) {
                // A parse failure only prints the trace; success is still reported below with the
                // raw data.
                je.printStackTrace()
            }
            callback?.onSuccess(data)
        } else {
            //CALLBACK ERROR
            callback?.onFail(ErrorUtils.showError(statusCode, message))
        }
    }
}
