/*
 * Holds a customer record. The plain constructor fills the customer and application ids from
 * stored preferences, and the JSON constructor overrides each field present in the response. A
 * received application id is also written back to preferences. toString serialises the fields as
 * JSON.
 */
package com.oblazo.android.customer.models

import android.content.Context
import com.oblazo.android.commons.utils.CorePreferenceUtils
import org.json.JSONObject

/**
 * Customer
 * Cliente.
 */

class Customer(context: Context) {
    private val ID = "id"
    private val CUSTOMER_ID = "customerId"
    private val APPLICATION_ID = "applicationId"
    private val CREATED_AT = "createdAt"
    private val UPDATED_AT = "updatedAt"

    /**
     * Defaults to the stored value, which is kept when the JSON lacks the key.
     */
    var customerId: String? = CorePreferenceUtils.getExternalId(context)

    var applicationId: String? = CorePreferenceUtils.getApplicationId(context)

    var id: String? = null

    var createdAt: String? = null

    var updatedAt: String? = null

    constructor(context: Context, jsonObject: JSONObject?): this(context) {
        jsonObject?.let {
            if(it.has(CUSTOMER_ID)){
                customerId = it.getString(CUSTOMER_ID)
            }
            if(it.has(APPLICATION_ID)){
                applicationId = it.getString(APPLICATION_ID)
                // Stores the received application id, so later Customer instances start with it.
                CorePreferenceUtils.setApplicationId(context, applicationId)
            }
            if(it.has(ID)){
                id = it.getString(ID)
            }
            if(it.has(CREATED_AT)){
                createdAt = it.getString(CREATED_AT)
            }
            if(it.has(UPDATED_AT)){
                updatedAt = it.getString(UPDATED_AT)
            }
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        // Null fields are left out of the output because org.json removes a key that is put with
        // null.
        json.put(ID, id)
        json.put(CREATED_AT, createdAt)
        json.put(UPDATED_AT, updatedAt)
        json.put(CUSTOMER_ID, customerId)
        json.put(APPLICATION_ID, applicationId)
        return json.toString()
    }
}
