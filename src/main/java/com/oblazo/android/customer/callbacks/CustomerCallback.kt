/*
 * Adapts the generic JSON callback to customer terms: success wraps the JSON in a Customer model,
 * and failure forwards the error unchanged. Subclasses implement only the two abstract methods.
 */
package com.oblazo.android.customer.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.customer.models.Customer
import org.json.JSONObject

abstract class CustomerCallback(val context: Context) : BaseCallback() {

    override fun onSuccess(json: JSONObject?) {
        onSuccess(
            if(json != null) {
                Customer(context, json)
            }else {
                Customer(context)
            })
    }

    override fun onFail(errorModel: ErrorModel?) {
        onError(errorModel)
    }

    abstract fun onSuccess(customer: Customer?)

    abstract fun onError(errorModel: ErrorModel?)
}
