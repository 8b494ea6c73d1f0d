/*
 * Describes one form field, with its id, name, input type and two flags, read from JSON or set
 * directly and written back as JSON text by toString.
 */
package com.oblazo.android.inapp.models

import org.json.JSONObject

class InAppFormInput{

    companion object {
        private var ID = "id"
        private var NAME = "name"
        private var TYPE = "type"
        private var REQUIRED = "required"
        private var SEND_TO_CUSTOMER = "sendToCustomer"
    }

    var id: String? = null
    var name: String? = null
    var type: InAppFormType? = null
    var required: Boolean = false
    var sendToCustomer: Boolean = false


    /**
     * The two flags have no defaults, so every direct call must pass them.
     */
    constructor(
        id: String? = null, name: String? = null, type: InAppFormType? = null,
        required: Boolean, sendToCustomer: Boolean
    ) {
        this.id = id
        this.name = name
        this.type = type
        this.required = required
        this.sendToCustomer = sendToCustomer
    }

    /**
     * Missing keys keep their defaults, which are null text, no type and both flags false. Nothing
     * is caught here, so a wrongly typed value or an unknown type string throws to the caller.
     */
    constructor(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has(ID))
                id = jsonObject.getString(ID)
            if (jsonObject.has(NAME))
                name = jsonObject.getString(NAME)
            if (jsonObject.has(TYPE)) {
                type = InAppFormType.from(jsonObject.getString(TYPE))
            }
            if (jsonObject.has(REQUIRED)) {
                required = jsonObject.getBoolean(REQUIRED)
            }
            if (jsonObject.has(SEND_TO_CUSTOMER)) {
                sendToCustomer = jsonObject.getBoolean(SEND_TO_CUSTOMER)
            }
        }
    }

    override fun toString(): String {
        val jsonObject = JSONObject()
        id?.let {jsonObject.put( ID, it) }

        name?.let {jsonObject.put( NAME, it) }

        type?.let {jsonObject.put( TYPE, it) }

        // The flags are always written, while id, name and type appear only when they are
        // non-null.
        jsonObject.put(REQUIRED, required)
        jsonObject.put(SEND_TO_CUSTOMER, sendToCustomer)
        return jsonObject.toString()
    }

}
