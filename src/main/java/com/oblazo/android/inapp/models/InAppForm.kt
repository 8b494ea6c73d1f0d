/*
 * Models an in-app form as an id plus its input fields, either set directly or parsed from JSON,
 * where each entry of inputs becomes an InAppFormInput.
 */
package com.oblazo.android.inapp.models

import com.oblazo.android.commons.utils.Log

import org.json.JSONException
import org.json.JSONObject

class InAppForm {
    companion object{
        private const val FORM_ID = "formId"
        private const val INAPP_INPUTS = "inputs"
    }

    private val TAG = "[IND]InAppForm"

    private var log: Log? = null

    var formId: String? =null
    var inAppInputs: ArrayList<InAppFormInput>? = null

    constructor(formId: String? = null, inAppInputs: ArrayList<InAppFormInput>? = null) {
        this.formId = formId
        this.inAppInputs = inAppInputs
    }

    constructor(jsonObject: JSONObject?){
        if (jsonObject != null) {
            try {
                if (jsonObject.has(FORM_ID))
                    formId = jsonObject.getString(FORM_ID)

                if (jsonObject.has(INAPP_INPUTS))
                {
                    val jsonInputs = jsonObject.getJSONArray(INAPP_INPUTS)
                    val inAppFormInputs = ArrayList<InAppFormInput>()

                    for (i in 0 until jsonInputs.length()) {
                        // Entries may be JSON text, such as the text InAppFormInput.toString
                        // returns, or nested objects, and any other kind, numbers and nulls
                        // included, is skipped.
                        if (jsonInputs[i] is String) {
                            val jsonStr = jsonInputs[i].toString()
                            val jsonInput = JSONObject(jsonStr)
                            inAppFormInputs.add(InAppFormInput(jsonInput))
                        } else if (jsonInputs[i] is JSONObject) {
                            val jsonInput = jsonInputs[i] as JSONObject
                            inAppFormInputs.add(InAppFormInput(jsonInput))
                        }
                    }
                    // This is assigned only after the loop, so a failure on any entry leaves
                    // inAppInputs null while formId keeps its parsed value.
                    inAppInputs = inAppFormInputs
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
