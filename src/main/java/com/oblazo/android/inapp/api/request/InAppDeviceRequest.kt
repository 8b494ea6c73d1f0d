package com.oblazo.android.inapp.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.inapp.models.InAppDevice

import org.json.JSONObject

/**
 * InAppDeviceRequest class
 * Class for the InApp device request
 */
internal class InAppDeviceRequest constructor(context: Context) : BaseRequest(context) {

    var device: InAppDevice = InAppDevice(context)

    /**
     * Creation Device JSON.
     *
     * @return JSONObject with device parameter
     */
    private fun createDeviceJson(): JSONObject {
        // If serialising the device throws, this empty object is returned instead, so the request
        // body is never null.
        var deviceJson = JSONObject()
        try {
            deviceJson = device.toJson()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deviceJson
    }

    /**
     * Generate InApp post to device request.
     *
     * @return inAppDeviceRequest
     */
    fun postDeviceRequest(): BaseRequest {
        body = createDeviceJson()
        return this
    }
}
