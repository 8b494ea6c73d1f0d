/*
 * Turns a successful JSON response into a list of CustomerField keys and forwards failures to
 * onError. Subclasses supply both abstract handlers.
 */
package com.oblazo.android.customer.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.customer.models.CustomerField
import org.json.JSONArray
import org.json.JSONObject

abstract class CustomerFieldCallback(val context: Context) : BaseCallback() {

    override fun onSuccess(json: JSONObject?) {
        // Custom field list.
        val customerFieldList = ArrayList<CustomerField>()
        json?.let {
            // getJSONArray throws JSONException if the customerField key is missing or is not an
            // array; a null json gives an empty list instead.
            val customerFieldJsonArray: JSONArray = it.getJSONArray(CustomerField.CUSTOMER_FIELD_TAG)
            for (index in 0 until customerFieldJsonArray.length()) {
                // Each array entry is read as a string and becomes a key with no value; for
                // example, the entries a and b give two fields, a and b.
                val customField = customerFieldJsonArray.getString(index)
                customerFieldList.add(CustomerField(customField, null))
            }
        }
        onSuccess(customerFieldList)
    }

    override fun onFail(errorModel: ErrorModel?) {
        onError(errorModel)
    }

    abstract fun onSuccess(customerField: ArrayList<CustomerField>?)

    abstract fun onError(errorModel: ErrorModel?)
}
