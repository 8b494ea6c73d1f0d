/*
 * Validates submitted form data held in a JSONObject against the inputs defined for an in-app
 * form. checkFieldsForm walks the inputs in order and asks checkInputType about each one,
 * collecting at most one error per input. The checks depend on the input's type and apply only to
 * inputs marked required. An input with no id is never checked.
 */
package com.oblazo.android.inapp.Utils

import com.oblazo.android.inapp.models.InAppErrorCode
import com.oblazo.android.inapp.models.InAppErrorMessage
import com.oblazo.android.inapp.models.InAppErrorModel
import com.oblazo.android.inapp.models.InAppForm
import com.oblazo.android.inapp.models.InAppFormInput
import com.oblazo.android.inapp.models.InAppFormType
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

object InAppFormUtils {

    /**
     * Checks one input against the form data: the field is empty or the type is not correct
     * @param input input to check
     * @param json form data
     * @return error of the input, or null if it is valid
     */
    @Throws(JSONException::class)
    private fun checkInputType(input: InAppFormInput, json: JSONObject): InAppErrorModel? {
        // Inputs without an id skip every check and count as valid.
        var id = ""
        if (input.id != null) {
            id = input.id!!
            if (input.type == InAppFormType.TEXT) {
                if (input.required) {
                    // A missing key or an empty string gives FIELD_IS_EMPTY, with the input id as
                    // the description. Text inputs that are not required are not checked at all.
                    if ((!json.has(id)) || json[id] == "") {
                        return InAppErrorModel(
                            InAppErrorCode.INAPP_FORM_FIELD_IS_EMPTY,
                            InAppErrorMessage.INAPP_FORM_FIELD_IS_EMPTY,
                            input.id
                        )
                    } else {
                        // A present value that is not a String, such as a JSON number or boolean,
                        // is rejected as the wrong type.
                        if (json[id] !is String) {
                            return InAppErrorModel(
                                InAppErrorCode.INAPP_FORM_TYPE_NOT_CORRECT,
                                InAppErrorMessage.INAPP_FORM_TYPE_NOT_CORRECT,
                                "The field " + input.id + " is not text"
                            )
                        }
                    }
                }
            } else {
                if (input.type == InAppFormType.NUMBER) {
                    if (input.required) {

                        // For a required number, a missing key or an empty string gives
                        // FIELD_IS_EMPTY, the same as for text.
                        if (json.has(id) && json[id] != "") {
                            // Example: "42" passes, while "4.2" and "abc" fail parseInt and give
                            // TYPE_NOT_CORRECT. A value that is not a string, such as the JSON
                            // number 42, is accepted without parsing.
                            if (json[id] is String) {
                                try {
                                    Integer.parseInt(json.getString(id))
                                } catch (e: Exception) {
                                    return InAppErrorModel(
                                        InAppErrorCode.INAPP_FORM_TYPE_NOT_CORRECT,
                                        InAppErrorMessage.INAPP_FORM_TYPE_NOT_CORRECT,
                                        "The field " + input.id + " is not number"
                                    )
                                }
                            }
                        } else {
                            return InAppErrorModel(
                                InAppErrorCode.INAPP_FORM_FIELD_IS_EMPTY,
                                InAppErrorMessage.INAPP_FORM_FIELD_IS_EMPTY,
                                input.id
                            )
                        }
                    }

                } else {
                    // Input types other than these and text or number get no checks.
                    if (input.type == InAppFormType.CHECKBOX || input.type == InAppFormType.RADIO
                        || input.type == InAppFormType.SELECT
                    ) {
                        if (input.required) {
                            // For checkbox, radio and select, only an explicit empty string counts
                            // as empty; a missing key passes.
                            if (json.has(id)) {
                                if (json[id] == "") {
                                    return InAppErrorModel(
                                        InAppErrorCode.INAPP_FORM_FIELD_IS_EMPTY,
                                        InAppErrorMessage.INAPP_FORM_FIELD_IS_EMPTY,
                                        input.id
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null means the input passed, or that no rule applied to it.
        return null
    }

    /**
     * Check fields return from.
     * @param inAppForm Pop Up form with all data
     * @param json data
     * @return ArrayList of InAppErrorModel with data errors
     */
    @Throws(JSONException::class)
    fun checkFieldsForm(
        inAppForm: InAppForm?,
        json: JSONObject
    ): ArrayList<InAppErrorModel> {
        val errors = arrayListOf<InAppErrorModel>()
        // A null form, or a null or empty input list, yields an empty list, the same result as a
        // fully valid form.
        inAppForm?.inAppInputs?.let { inAppInputs ->
            if (inAppInputs.isNotEmpty()) {
                val inputsSize = inAppInputs.size
                for (i in 0 until inputsSize) {
                    val input = inAppInputs[i]
                    // A JSONException thrown by checkInputType propagates and discards any errors
                    // already gathered.
                    val error = checkInputType(input, json)
                    error?.let {
                        errors.add(it)
                    }
                }
            }
        }
        return errors
    }
}
