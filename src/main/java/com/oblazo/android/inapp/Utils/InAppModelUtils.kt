package com.oblazo.android.inapp.Utils

import org.json.JSONException
import org.json.JSONObject

object InAppModelUtils {

    /**
     * Method that returns an JSONObject from a String or JSONObject, otherwise null.
     * @param model String or JSONObject object data
     * @return JSONObject
     */
    @Throws(JSONException::class)
    fun convertToJsonObject(model: Any): JSONObject? {
        // A String is parsed and can throw JSONException; a JSONObject is returned as given; any
        // other type yields null.
        return if (model is String) {
            JSONObject(model)
        } else if (model is JSONObject) {
            model
        } else {
            null
        }
    }
}
