/*
 * Describes an external app by numeric id, name and Android code, and can be filled from a
 * JSONObject in which every key is optional.
 */
package com.oblazo.android.commons.models

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class CoreExternalApp(var id: Int, var name: String?, var androidCode: String?) : Serializable {
    private val JSON_ID = "id"
    private val JSON_NAME = "name"
    private val JSON_ANDROID_CODE = "androidCode"

    /**
     * Starts from id 0 and a null name and code, then overwrites only the fields whose keys are
     * present, so a null object keeps all defaults.
     */
    constructor(jsonData: JSONObject?) : this(0, null, null) {
        if (jsonData != null) {
            try {
                if (jsonData.has(JSON_ID)) {
                    // Accepts the id as a number or a numeric string, so 42 and "42" both give 42;
                    // a non-numeric string raises NumberFormatException, which leaves the
                    // constructor because only JSONException is caught.
                    id = if (jsonData[JSON_ID] is String) {
                        Integer.valueOf(jsonData.getString(JSON_ID))
                    } else {
                        jsonData.getInt(JSON_ID)
                    }
                }
                if (jsonData.has(JSON_NAME)) {
                    name = jsonData.getString(JSON_NAME)
                }
                if (jsonData.has(JSON_ANDROID_CODE)) {
                    androidCode = jsonData.getString(JSON_ANDROID_CODE)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
