/*
 * Builds the query string and JSON bodies for customer calls. Setters load the customer, device,
 * channel, link, field and event values. One of the request methods then turns them into the
 * inherited params and body and returns the same object for sending. Values are read only when
 * that method runs, so the setters must be called first. The customer and device ids start from
 * stored preferences.
 */
package com.oblazo.android.customer.api.requests

import android.content.Context
import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * CustomerRequest
 * Peticiones del cliente.
 */

class CustomerRequest(context: Context): BaseRequest(context){
    private var customerId: String? = null
    private var deviceId: String? = null
    private var channel: Channel? = null
    private var link: String? = null
    private var fieldNames: ArrayList<String>? = null
    private var fields: JSONObject? = null
    private var eventType: String? = null
    private var customData: JSONObject? = null

    init {
        // Both ids start from stored preferences, and the setters can replace them later.
        customerId = CorePreferenceUtils.getExternalId(context)
        deviceId = CorePreferenceUtils.getDeviceId(context)
        // The event type starts empty rather than null, so the custom event body keeps an
        // eventType key even if it is never set.
        eventType = ""
        this.context = context
    }

    private fun createBodyJson(): JSONObject {
        val json = JSONObject()
        try {
            // The customer, channel and device ids are sent only when a channel is set; with no
            // channel the body holds at most the link.
            if (channel != null) {
                json.put("customerId", customerId)
                json.put("channel", channel!!.type)
                if (deviceId != null) {
                    json.put("deviceId", deviceId)
                }
            }
            // org.json removes a key that is put with a null value, so with no link set the body
            // has no link key.
            json.put("link", link)
            // Explicit fields replace the whole body.
            val fields = this.fields
            if (fields != null) {
                return fields
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    private fun createDeleteBodyJson(): JSONObject {
        val json = JSONObject()
        // Each field name becomes one array entry; with no names set the body is {"fields":[]}.
        val fieldsArray = JSONArray()
        try {
            fieldNames?.let {
                for (value in it){
                    fieldsArray.put(value)
                }
            }
            json.put("fields", fieldsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    private fun createCustomEventBodyJson(): JSONObject {
        val json = JSONObject()
        try {
            // Custom events send the customer id under externalCode; a null id or null custom data
            // is left out of the JSON.
            json.put("externalCode", customerId)
            json.put("eventType", eventType)
            json.put("customData", customData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    private fun createQueryString(): String {
        var queryString: String = createQueryStringCustomerId()

        var fieldNamesString = ""
        val fieldNames = this.fieldNames
        if (fieldNames != null) {
            // Joins the names with commas and puts none after the last one: names a and b give
            // a,b.
            for ((index, value) in fieldNames.withIndex()) {
                fieldNamesString = if (fieldNames.size == index + 1) {
                    "$fieldNamesString$value"
                } else {
                    "$fieldNamesString$value,"
                }
            }
            // This is appended even for an empty list, which gives an empty fieldNames value. For
            // example, customerId c1 with names a and b gives customerId=c1&fieldNames=a,b.
            queryString += "&fieldNames=$fieldNamesString"
        }
        if (fields != null) {
            // The fields object is inserted as its JSON text.
            queryString += "&fields=$fields"
        }

        return queryString
    }

    private fun createQueryStringCustomerId(): String {
        var queryString = ""
        // Without a customer id the string stays empty, and any later parts then start with &.
        if (customerId != null) {
            queryString += "customerId=$customerId"
        }
        return queryString
    }

    //------------------------------------------------------------------------------------------
    // region: Methods.
    fun postAndDeleteCustomerLinkRequest(): BaseRequest {
        // Each request method stores its result in the inherited params or body and returns this,
        // so the caller can chain the send.
        body = createBodyJson()
        return this
    }

    fun getCustomerRequest(): BaseRequest {
        params = createQueryStringCustomerId()
        return this
    }

    fun putCustomerFieldRequest(): BaseRequest {
        params = createQueryStringCustomerId()
        // The body comes from createBodyJson, so a fields object that has been set replaces the
        // channel and link body.
        body = createBodyJson()
        return this
    }

    fun deleteCustomerFieldRequest(): BaseRequest {
        params = createQueryStringCustomerId()
        body = createDeleteBodyJson()
        return this
    }

    fun getCustomerFieldRequest(): BaseRequest {
        params = createQueryString()
        return this
    }
    // endregion

    fun sendCustomEvent(): BaseRequest{
        // Only the body is set here; params are not touched.
        body = createCustomEventBodyJson()
        return this
    }
    // region: Getters & Setters.

    fun getCustomerId(): String? {
        return customerId
    }

    fun setCustomerId(customerId: String?) {
        this.customerId = customerId
    }

    fun getDeviceId(): String? {
        return deviceId
    }

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }

    fun getChannel(): Channel? {
        return channel
    }

    fun setChannel(channel: Channel?) {
        this.channel = channel
    }

    fun getLink(): String? {
        return link
    }

    fun setLink(link: String?) {
        this.link = link
    }

    fun setFields(fields: JSONObject?) {
        this.fields = fields
    }

    fun getFields(): JSONObject? {
        return fields
    }

    fun getFieldNames(): ArrayList<String>? {
        return fieldNames
    }

    fun setFieldNames(fieldNames: ArrayList<String>?) {
        this.fieldNames = fieldNames
    }

    fun getEventType(): String? {
        return eventType
    }

    fun setEventType(type: String?) {
        this.eventType = type
    }

    fun getCustomData(): JSONObject? {
        return customData
    }

    fun setCustomData(data: JSONObject?) {
        this.customData = data
    }
    // endregion
}
