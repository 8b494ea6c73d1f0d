/*
 * Holds the targeting filters of an in-app message, read from a JSON object and written back to
 * one. The JSON constructor reads each known key only when it is present, and hands topics to
 * InAppFiltersTopics and external apps to CoreExternalApp. The second constructor sets the fields
 * directly, and every one of its arguments is optional. toJSON is the single writer and toString
 * returns its text, so both follow the same rules for which keys are left out. Instances are
 * Serializable, but the audience object is transient and does not survive Java serialization.
 */
package com.oblazo.android.inapp.models

import android.content.Context

import com.oblazo.android.commons.models.CoreExternalApp
import com.oblazo.android.commons.utils.Log

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InAppFilters : Serializable {

    private val TAG = "[IND]InAppFilters"

    companion object {
        const val FILTERS = "filters"
    }

    private val JSON_PLATFORMS = "platforms"
    private val JSON_AREAS = "areas"
    private val JSON_AUDIENCE = "audience"
    private val JSON_TOPICS = "topics"
    private val JSON_EXTERNAL_APPS = "externalApps"
    private val JSON_DEVICE_CODES = "deviceCodes"
    private val JSON_DEVICE_CODES_ACTIVE = "deviceCodesActive"
    private val JSON_DEVICE_TYPES = "deviceTypes"
    private val JSON_BROWSER_TYPES = "browserTypes"
    private val JSON_ACTIVE_PUSH_DEVICES = "activePushDevices"

    var platforms: ArrayList<String>? =null
    var areas: ArrayList<Int>? =null
    @Transient
    var audience: JSONObject? =null
    var topics: InAppFiltersTopics? =null
    var externalApps: ArrayList<CoreExternalApp>? =null
    var deviceCodes: ArrayList<String>? =null
    /**
     * This stays false when the key is absent, and unlike the lists it is always written by
     * toJSON.
     */
    var deviceCodesActive: Boolean = false
    var deviceTypes: ArrayList<String>? =null
    var browserTypes: ArrayList<String>? =null
    var activePushDevices: Boolean = false

    /**
     * A null jsonObject leaves every list null and both flags false. Keys are read in a fixed
     * order inside one try, so the first failure stops parsing, for example a key that holds a
     * string where an array is expected. Fields read before the failure keep their values and
     * later ones keep their defaults. The error is only logged and never thrown.
     */
    constructor(context: Context?, jsonObject: JSONObject?) {
        if (jsonObject != null) {
            try {
                if (jsonObject.has(JSON_PLATFORMS)) {
                    val jsonPlatforms = jsonObject.getJSONArray(JSON_PLATFORMS)
                    platforms = jsonArrayToArrayListString(jsonPlatforms)
                }
                if (jsonObject.has(JSON_AREAS)) {
                    val jsonAreas = jsonObject.getJSONArray(JSON_AREAS)
                    areas = jsonArrayToArrayListInt(jsonAreas)
                }
                if (jsonObject.has(JSON_AUDIENCE)) {
                    audience = jsonObject.getJSONObject(JSON_AUDIENCE)
                }
                // With a null context, the topics object comes back with empty lists for any topic
                // keys that are present.
                if (jsonObject.has(JSON_TOPICS)) {
                    topics = InAppFiltersTopics(
                        context,
                        jsonObject.getJSONObject(JSON_TOPICS)
                    )
                }
                if (jsonObject.has(JSON_EXTERNAL_APPS)) {
                    val jsonExternalApps = jsonObject.getJSONArray(JSON_EXTERNAL_APPS)
                    // The list is created before the loop, so a bad element leaves externalApps
                    // holding the apps parsed before it.
                    externalApps = ArrayList()
                    for (i in 0 until jsonExternalApps.length()){
                        externalApps?.add(CoreExternalApp(jsonExternalApps.getJSONObject(i)))
                    }
                }
                if (jsonObject.has(JSON_DEVICE_CODES)) {
                    val jsonDeviceCodes = jsonObject.getJSONArray(JSON_DEVICE_CODES)
                    deviceCodes = jsonArrayToArrayListString(jsonDeviceCodes)
                }
                if (jsonObject.has(JSON_DEVICE_CODES_ACTIVE)) {
                    deviceCodesActive = jsonObject.getBoolean(JSON_DEVICE_CODES_ACTIVE)
                }
                if (jsonObject.has(JSON_DEVICE_TYPES)) {
                    val jsonDeviceTypes = jsonObject.getJSONArray(JSON_DEVICE_TYPES)
                    deviceTypes = jsonArrayToArrayListString(jsonDeviceTypes)
                }
                if (jsonObject.has(JSON_BROWSER_TYPES)) {
                    val jsonBrowserTypes = jsonObject.getJSONArray(JSON_BROWSER_TYPES)
                    browserTypes = jsonArrayToArrayListString(jsonBrowserTypes)
                }
                if (jsonObject.has(JSON_ACTIVE_PUSH_DEVICES)) {
                    activePushDevices = jsonObject.getBoolean(JSON_ACTIVE_PUSH_DEVICES)
                }
            } catch (e: Exception) {
                Log(TAG, context).e(e.localizedMessage)
            }
        }
    }

    /**
     * getInt reads each entry in turn, and an entry that cannot be read as an int throws. The
     * constructor's catch then ends parsing with areas still null, because the assignment never
     * happens.
     */
    private fun jsonArrayToArrayListInt(jsonArray: JSONArray): ArrayList<Int> {
        val values = ArrayList<Int>()
        for (i in 0 until jsonArray.length()) {
            jsonArray.getInt(i).let {
                values.add(it)
            }
        }
        return values
    }

    private fun jsonArrayToArrayListString(jsonArray: JSONArray): ArrayList<String> {
        val values = ArrayList<String>()
        for (i in 0 until jsonArray.length()) {
            jsonArray.getString(i).let {
                values.add(it)
            }
        }
        return values
    }

    /**
     * With no arguments this builds empty filters, with all lists null and both flags false, which
     * toJSON writes as just the two boolean keys.
     */
    constructor(
        platforms: ArrayList<String>? = null,
        areas: ArrayList<Int>? = null,
        audience: JSONObject? = null,
        topics: InAppFiltersTopics? = null,
        externalApps: ArrayList<CoreExternalApp>? = null,
        deviceCodes: ArrayList<String>? = null,
        deviceCodesActive: Boolean = false,
        deviceTypes: ArrayList<String>? = null,
        browserTypes: ArrayList<String>? = null,
        activePushDevices: Boolean = false
    ) {
        this.platforms = platforms
        this.areas = areas
        this.audience = audience
        this.topics = topics
        this.externalApps = externalApps
        this.deviceCodes = deviceCodes
        this.deviceCodesActive = deviceCodesActive
        this.deviceTypes = deviceTypes
        this.browserTypes = browserTypes
        this.activePushDevices = activePushDevices
    }

    /**
     * Lists go in as JSON arrays and the audience as an object, the shape the JSON constructor
     * reads; topics and external apps are written as their toString text.
     */
    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            platforms?.let { jsonObject.put(JSON_PLATFORMS, JSONArray(it)) }
            // Areas are written only when the list is non-empty, so areas = [] is left out while
            // platforms = [] is still written as an empty array.
            if(areas != null && (areas as ArrayList<Int>).size > 0)
                areas?.let { jsonObject.put(JSON_AREAS, JSONArray(it)) }
            audience?.let { jsonObject.put(JSON_AUDIENCE, it) }
            // Topics are kept only when their own JSON has at least one key, which means at least
            // one topic list is non-null.
            if (topics != null && (topics as InAppFiltersTopics).toJSON().length() > 0)
                topics?.let { jsonObject.put(JSON_TOPICS, it.toString()) }
            externalApps?.let { jsonObject.put(JSON_EXTERNAL_APPS, it.toString()) }
            deviceCodes?.let {jsonObject.put(JSON_DEVICE_CODES, JSONArray(it))}
            jsonObject.put(JSON_DEVICE_CODES_ACTIVE, deviceCodesActive)
            deviceTypes?.let {jsonObject.put(JSON_DEVICE_TYPES, JSONArray(it))}
            browserTypes?.let {jsonObject.put(JSON_BROWSER_TYPES, JSONArray(it))}
            jsonObject.put(JSON_ACTIVE_PUSH_DEVICES, activePushDevices)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }

}
