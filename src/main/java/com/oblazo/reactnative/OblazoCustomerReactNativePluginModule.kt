/*
 * Bridges React Native calls to the CustomerOblazo SDK by turning bridge values (ReadableMap,
 * ReadableArray) into SDK inputs, starting an asynchronous SDK call and reporting back through the
 * caller's onSuccess or onError callback. Successful customer results go back through
 * customerToMap or customerFieldToMap, and failures pass on only the nested error message string.
 * The class keeps no state besides reactContext, which it hands both to each SDK call and to each
 * callback object.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.customer.CustomerOblazo
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.customer.callbacks.CustomerFieldCallback
import com.oblazo.android.customer.models.Customer
import com.oblazo.android.customer.models.CustomerField
import org.json.JSONObject

class OblazoCustomerReactNativePluginModule(val reactContext: ReactApplicationContext) {

    fun getCustomer(onSuccess: Callback?, onError: Callback?) {
        CustomerOblazo.getCustomer(reactContext, object : CustomerCallback(reactContext) {
            override fun onSuccess(customer: Customer?) {
                onSuccess?.invoke(customerToMap(customer!!))
            }

            override fun onError(errorModel: ErrorModel?) {
                // The error callback gets the nested message string, or null when the error model
                // or its message is absent.
                onError?.invoke(errorModel?.errorMessage?.errorMessage)
            }
        })
    }

    fun getCustomerInformation(params: ReadableArray?, onSuccess: Callback?, onError: Callback?) {
        // A null params array becomes a null key list, which is passed to the SDK as it is.
        CustomerOblazo.getCustomerInformation(reactContext, parseCustomerFieldArray(params), object : CustomerFieldCallback(reactContext) {
            override fun onSuccess(customerFields: ArrayList<CustomerField>?) {
                onSuccess?.invoke(customerFieldToMap(customerFields!!))
            }

            override fun onError(errorModel: ErrorModel?) {
                onError?.invoke(errorModel?.errorMessage?.errorMessage)
            }
        })
    }

    fun sendCustomEvent(params: ReadableMap?, onSuccess: Callback?, onError: Callback?) {
        // With null params, or with no "eventCode" string, the SDK is not called and neither
        // callback is invoked.
        params?.let {
            val customData = getCustomData(params)
            params.getString("eventCode")?.let { eventCode ->
                CustomerOblazo.sendCustomEvent(reactContext, eventCode, customData, object : CustomerCallback(reactContext) {
                    override fun onSuccess(customer: Customer?) {
                        onSuccess?.invoke(customerToMap(customer!!))
                    }

                    override fun onError(errorModel: ErrorModel?) {
                        onError?.invoke(errorModel?.errorMessage?.errorMessage)
                    }
                })
            }
        }
    }

    private fun getCustomData(params: ReadableMap): JSONObject {
        // The map is rebuilt as a JSONObject by parsing its toString() output. A missing
        // "customData" map gives an empty object.
        return params.getMap("customData")?.let { JSONObject(it.toString()) } ?: JSONObject()
    }

    fun link(channel: Channel, onSuccess: Callback?, onError: Callback?) {
        CustomerOblazo.link(reactContext, channel, object : CustomerCallback(reactContext) {
            override fun onSuccess(customer: Customer?) {
                // link and unlink report success with no arguments and drop the customer the SDK
                // returns.
                onSuccess?.invoke()
            }

            override fun onError(errorModel: ErrorModel?) {
                onError?.invoke(errorModel?.errorMessage?.errorMessage)
            }
        })
    }

    fun unlink(channel: Channel, onSuccess: Callback?, onError: Callback?) {
        CustomerOblazo.unlink(reactContext, channel, object : CustomerCallback(reactContext) {
            override fun onSuccess(customer: Customer?) {
                onSuccess?.invoke()
            }

            override fun onError(errorModel: ErrorModel?) {
                onError?.invoke(errorModel?.errorMessage?.errorMessage)
            }
        })
    }

    fun updateValueToCustomerFields(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // The SDK receives a JSON object with one entry built from "key" and "value", so
        // {"key":"tier","value":"gold"} is sent as {"tier":"gold"}.
        CustomerOblazo.updateValueToCustomerFields(reactContext, parseCustomerFieldToJson(params), object : CustomerCallback(reactContext) {
            override fun onSuccess(customer: Customer?) {
                onSuccess?.invoke(customerToMap(customer!!))
            }

            override fun onError(errorModel: ErrorModel?) {
                onError?.invoke(errorModel?.errorMessage?.errorMessage)
            }
        })
    }

    fun deleteValuesFromCustomerFields(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // Only a missing "fieldNames" array takes the error branch, and an empty array still calls
        // the SDK with an empty list.
        params.getArray("fieldNames")?.let { readableArray ->
            ArrayList<String>().apply {
                for (i in 0 until readableArray.size()) {
                    // Null entries are skipped, so ["a", null, "b"] sends ["a", "b"].
                    readableArray.getString(i)?.let { fieldName -> this.add(fieldName) }
                }
            }.let { fieldNames ->
                CustomerOblazo.deleteValuesFromCustomerFields(reactContext, fieldNames, object : CustomerCallback(reactContext) {
                    override fun onSuccess(customer: Customer?) {
                        onSuccess?.invoke(customerToMap(customer!!))
                    }

                    override fun onError(errorModel: ErrorModel?) {
                        onError?.invoke(errorModel?.errorMessage?.errorMessage)
                    }
                })
            }
        } ?: run {
            onError?.invoke("delete values with field names null")
        }

    }

    /**
     * Copies five string properties into a new bridge map, and a null property is stored as a null
     * value rather than left out.
     */
    internal fun customerToMap(customer: Customer): WritableMap {
        val map = Arguments.createMap()
        map.putString("id", customer.id)
        map.putString("customerId", customer.customerId)
        map.putString("applicationId", customer.applicationId)
        map.putString("createdAt", customer.createdAt)
        map.putString("updatedAt", customer.updatedAt)
        return map
    }

    internal fun customerFieldToMap(fields: ArrayList<CustomerField>): WritableArray {
        val array = Arguments.createArray()
        for (i in fields.indices) {
            val map = Arguments.createMap()
            // A null key or value leaves that property off the JS object, but each field still
            // adds one map, so the output keeps the input's length and order.
            fields[i].customerFieldKey?.let { map.putString("key", it) }
            fields[i].customerFieldValue?.let { map.putString("value", it) }
            array.pushMap(map)
        }
        return array
    }

    private fun parseCustomerFieldArray(params: ReadableArray?): ArrayList<String>? {
        var customerFieldKeys: ArrayList<String>? = null
        params?.let {
            customerFieldKeys = ArrayList()
            for (i in 0 until it.size()) {
                // Each element must be a map with a string "key", because JSONObject.getString
                // throws JSONException when the key is absent. For example,
                // [{"key":"email"},{"key":"age"}] yields ["email","age"].
                JSONObject(it.getMap(i).toString()).getString("key").let { customerFieldKey ->
                    customerFieldKeys?.add(customerFieldKey)
                }
            }
        }
        return customerFieldKeys
    }

    private fun parseCustomerFieldToJson(params: ReadableMap): JSONObject {
        val json = JSONObject()
        var key: String? = null
        var value: String? = null

        if (params.getString("key") != null) {
            key = params.getString("key")
        }
        if (params.getString("value") != null) {
            value = params.getString("value")
        }
        // Without a "key" the object stays empty. If the value is null, org.json's put removes the
        // key instead of storing it, so the object is also empty in that case.
        key?.let {
            json.put(it, value)
        }

        return json
    }

}
