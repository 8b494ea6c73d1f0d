/*
 * Represents one customer field as a key and an optional value, which converts to a one-entry JSON
 * object. The tag constant names the response array that the field callback reads.
 */
package com.oblazo.android.customer.models

import org.json.JSONObject

/**
 * CustomerField
 * Información complementario del cliente.
 * @constructor Instancia la clase CustomerField.
 */

class CustomerField(customerFieldKey: String, customerFieldValue: String?) {
    var customerFieldKey: String? = customerFieldKey
    var customerFieldValue: String? = customerFieldValue

    fun toJson(): JSONObject {
        val json = JSONObject()
        // A null value removes the key, so a field with only a key serialises to {}.
        customerFieldKey?.let { json.put(it, customerFieldValue) }
        return json
    }

    companion object {
        const val CUSTOMER_FIELD_TAG = "customerField"
    }
}
