/*
 * Builds the JSON body for posting a filled-in in-app form. createBody gathers the stored device
 * id and external id, the form object, the in-app's id and version, and a platform tag, and
 * postForm stores that body on the request and returns the request for sending.
 */
package com.oblazo.android.inapp.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inapp.models.InApp

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * InAppFormRequest class
 * Class for the RequestForm request
 */
internal class InAppFormRequest constructor(context: Context, val inApp: InApp, private val jsonForm: JSONObject?) : BaseRequest(context) {

    companion object {
        private var applicationId: String? = null
        private var topicCodes: ArrayList<String>? = null
    }

    /**
     * Creation Request Body
     *
     * @return JSONObject
     */
    private fun createBody(): JSONObject {
        val body = JSONObject()

        // A JSONException stops filling at the failing put, and the keys added so far are still
        // returned as the body.
        try {
            val deviceId = CorePreferenceUtils.getDeviceId(context)
            // The deviceId, form and externalCode keys are left out entirely when their values are
            // null.
            if (deviceId != null) {
                body.put("deviceId", deviceId)
            }

            if (jsonForm != null) {
                body.put("form", jsonForm)
            }

            val externalCode = CorePreferenceUtils.getExternalId(context)
            externalCode?.let {
                body.put("externalCode", externalCode)
            }

            body.put("inAppId", inApp.inAppId)
            body.put("version", inApp.version)
            // The platform value is "harmony" when the stored Harmony flag is on, otherwise
            // "android".
            body.put("platform", if (CorePreferenceUtils.getHarmonyEnabled(context)) "harmony" else "android")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return body
    }

    fun postForm(): BaseRequest {
        body = createBody()
        return this
    }


}
