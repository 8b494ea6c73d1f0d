package com.eltavia.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.oblazo.android.commons.models.CoreDevice
import com.oblazo.android.push.models.Device
import com.oblazo.android.push.models.Push
import com.oblazo.android.push.models.Topic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts between the JS arguments and the push models; each map carries the keys of the
 * model's own JSON.
 */
object OblazoPushParse {

    /**
     * Takes topic maps, as topicsToMap gives them, and returns their codes.
     */
    fun parseTopicArray(params: ReadableArray): Array<String> =
        Array(params.size()) { params.getMap(it).getString("code") }

    /**
     * Takes the topic codes themselves.
     */
    fun parseTopicString(params: ReadableArray): Array<String> =
        Array(params.size()) { params.getString(it) }

    /**
     * Goes through toString, which must be JSON; otherwise JSONObject throws.
     */
    fun pushToMap(push: Push): WritableMap = jsonToMap(JSONObject(push.toString()))

    /**
     * toJson leaves out deviceId and enabled, which are added under the keys the device
     * responses use.
     */
    fun deviceToMap(device: Device?): WritableMap? = device?.let {
        jsonToMap(it.toJson().put("deviceId", it.getDeviceId()).put(CoreDevice.JSON_ENABLED, it.enabled))
    }

    fun topicsToMap(topics: Array<Topic>): WritableArray = jsonToArray(Topic.jsonArrayFromTopicArray(topics))

    internal fun jsonToMap(json: JSONObject): WritableMap {
        val map = Arguments.createMap()
        for (key in json.keys()) {
            // Int is tested before Number so ints stay ints; longs and doubles become doubles,
            // e.g. 5000000000 arrives as 5.0E9.
            when (val value = json.get(key)) {
                // JSONObject.NULL is a sentinel, not Kotlin null, so it is matched first and put
                // as a JS null.
                JSONObject.NULL -> map.putNull(key)
                is JSONObject -> map.putMap(key, jsonToMap(value))
                is JSONArray -> map.putArray(key, jsonToArray(value))
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Number -> map.putDouble(key, value.toDouble())
                else -> map.putString(key, value.toString())
            }
        }
        return map
    }

    internal fun jsonToArray(json: JSONArray): WritableArray {
        val array = Arguments.createArray()
        // Same conversion as jsonToMap, element by element; nesting recurses with no depth limit.
        for (i in 0 until json.length()) {
            when (val value = json.get(i)) {
                JSONObject.NULL -> array.pushNull()
                is JSONObject -> array.pushMap(jsonToMap(value))
                is JSONArray -> array.pushArray(jsonToArray(value))
                is Boolean -> array.pushBoolean(value)
                is Int -> array.pushInt(value)
                is Number -> array.pushDouble(value.toDouble())
                else -> array.pushString(value.toString())
            }
        }
        return array
    }
}
