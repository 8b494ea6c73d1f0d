/*
 * Builds a snapshot of the current device for push registration: its deviceId, push token and
 * external app list plus the CoreDevice fields, read from push preferences, Build, the telephony
 * service, package info, locale and time zone. Every constructor runs init first, which calls
 * device(context). The JSON constructors then overlay whatever keys their input carries, so later
 * steps overwrite earlier ones. toJson turns the state back into a payload, and
 * updatePreferencesDevice compares a new Device with the one stored in preferences. Most steps
 * catch exceptions and keep the values set so far; only deviceCallback and getDeviceIdFromJson
 * declare JSONException.
 */
package com.oblazo.android.push.models

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.oblazo.android.commons.models.CoreDevice
import com.oblazo.android.commons.utils.DeviceUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.Utils
import com.oblazo.android.push.utils.PushPreferenceUtils
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Model to create JSONObject with all device data
 * Extends of commons Device model and add externalApps functionality
 */
class Device(var context: Context) : CoreDevice(), Serializable {

    //PROPERTIES CLASS
    private var deviceId: String? = null
    /**
     * Read from preferences by device(context) and written to toJson only while non-null.
     */
    private var pushToken: String? = null
    /**
     * Slots may be null; toJson sends only each slot's id.
     */
    private var externalApps: Array<ExternalApp?>? = null

    /**
     * Constructor of class
     * Create device object from context
     */
    init {
        // Runs before any secondary constructor body, so every Device starts with current
        // preference and system values, and the JSON constructors only overlay on top of them.
        device(context)
    }

    /**
     * Second constructor
     * @param context
     * @param jsonString
     */
    constructor(context: Context, jsonString: String) : this(context) {
        // An empty string returns at once and leaves only the init values; updatePreferencesDevice
        // relies on this to get a Device filled from current state.
        device(context, jsonString)
    }

    /**
     * Third constructor
     * @param context
     * @param json
     */
    constructor(context: Context, json: JSONObject) : this(context) {
        // device(context, json) calls device(context) again. Because init has already set
        // externalApps, that second call does not reload it from preferences.
        device(context, json)
    }


    //GETTER NEEDED

    /**
     * Getter for deviceId
     * @return String
     */
    fun getDeviceId(): String? {
        return deviceId
    }

    /**
     * Getter for push token
     * @return String
     */
    fun getPushToken(): String? {
        return pushToken
    }

    /**
     * Getter for external apps
     * @return Array<ExternalApp?>
     */
    fun getExternalApps(): Array<ExternalApp?>? {
        return externalApps
    }

    /**
     * Setter for deviceId
     * @param deviceId
     */
    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }

    /**
     * Setter for push token
     * @param pushToken
     */
    fun setPushToken(pushToken: String?) {
        this.pushToken = pushToken
    }

    /**
     * Setter for external apps
     * @param externalApps
     */
    fun setExternalApps(externalApps: Array<ExternalApp?>?) {
        this.externalApps = externalApps
    }

    /**
     * Create all information of device
     * @param context
     *
     */
    fun device(context: Context) {
        val log = Log(TAG, context)
        // deviceId and pushToken always come from preferences here, replacing any value set
        // earlier.
        deviceId = PushPreferenceUtils.getDeviceId(context)
        pushToken = PushPreferenceUtils.getPushToken(context)
        //OBTENER LOS EXTERNALAPPS DE LAS SHARED PREFERENCES
        try {
            // Loaded only while the field is null, so a list set before a repeat call is kept.
            // Preferences hold the list as a JSON array string; a parse failure is logged and
            // leaves the field null.
            if (externalApps == null) {
                if (PushPreferenceUtils.getExternalApps(context) != null) {
                    externalApps = ExternalApp.createArrayToPutMethod(
                        context,
                        JSONArray(PushPreferenceUtils.getExternalApps(context))
                    )
                }
            }
        } catch (e: Exception) {
            log.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
        // The harmony flag in preferences switches the platform string from android to harmony.
        platform = if (PushPreferenceUtils.getHarmonyEnabled(context)) "harmony" else "android"
        // Fixed string reported for this code; appVersion below carries the host app's own version
        // name.
        version = "5.11.1"
        productName = PushPreferenceUtils.getProductName(context)
        productVersion = PushPreferenceUtils.getProductVersion(context)
        osName = "Android"
        osVersion = Build.VERSION.RELEASE
        // Appends the API level, giving a value such as 13 (SDK:33).
        osVersion += " (SDK:" + Build.VERSION.SDK_INT + ")"
        deviceBrand = Build.BRAND.uppercase(Locale.getDefault())
        deviceModel = Build.MODEL.uppercase(Locale.getDefault())
        // This default is kept when the telephony service is missing, the cast fails, or the
        // operator name is null or empty.
        operator = "unknown"
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.networkOperatorName != null && telephonyManager.networkOperatorName != "") {
                operator = telephonyManager.networkOperatorName
            }
        } catch (e: Exception) {
            log.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
        deviceType = if (Utils.isTablet(context)) "tablet" else "mobile"
        try {
            // Flags 0 asks for no extra package data; a lookup failure is logged and leaves
            // appVersion unchanged.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersion = pInfo.versionName
        } catch (e: Exception) {
            log.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
        // Preference value; setExternalCode replaces it with a hashed value.
        externalCode = PushPreferenceUtils.getExternalId(context)
        if (Locale.getDefault() != null) {
            locale = Locale.getDefault().toString()
        }
        // The offset includes daylight saving at the current instant and is converted from
        // milliseconds to minutes, so 7,200,000 ms for UTC+2 gives 120.
        if (TimeZone.getDefault() != null) {
            timeZone = TimeZone.getDefault().id
            // offset in minutes
            timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        }
    }


    /**
     * Create device with a string JSON
     * @param context
     * @param stringJson
     *
     */
    fun device(context: Context, stringJson: String) {
        val log = Log(TAG, context)
        try {
            // With an empty string, every field stays as set by init and nothing is logged.
            if (stringJson == "") {
                return
            }
            // Malformed JSON throws here and is logged. A key read later with the wrong type stops
            // parsing at that point and keeps the fields already assigned.
            val json = JSONObject(stringJson)
            if (json.has(JSON_DEVICE_ID)) {
                deviceId = getDeviceIdFromJson(json)
            }
            if (json.has("enabled")) {
                enabled = json.getBoolean("enabled")
            }
            // A present, non-empty array wins. Otherwise the list is rebuilt from the preference
            // string, one ExternalApp per JSON object, and a failure there is only printed.
            if (json.has(JSON_EXTERNAL_APPS) && json.getJSONArray(JSON_EXTERNAL_APPS)
                    .length() > 0
            ) {
                externalApps =
                    ExternalApp.createArrayToPutMethod(context, json.getJSONArray(JSON_EXTERNAL_APPS))
            } else {
                if (PushPreferenceUtils.getExternalApps(context) != null) {
                    try {
                        val externalApps = JSONArray(
                            PushPreferenceUtils.getExternalApps(
                                context
                            )
                        )
                        // The array is assigned before it is filled, so an object that fails to
                        // parse leaves its slot and all later slots null.
                        this.externalApps = arrayOfNulls(externalApps.length())
                        var i = 0
                        val length = externalApps.length()
                        while (i < length) {
                            this.externalApps?.set(i, ExternalApp(externalApps.getJSONObject(i)))
                            i++
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // From here, each field is overwritten only when its key is present, so a partial JSON
            // keeps the init values for the rest.
            if (json.has(JSON_PUSH_TOKEN)) {
                pushToken = json.getString(JSON_PUSH_TOKEN)
            }
            if (json.has("platform")) {
                platform = json.getString("platform")
            }
            if (json.has("version")) {
                version = json.getString("version")
            }
            if (json.has("productName")) {
                productName = json.getString("productName")
            }
            if (json.has("productVersion")) {
                productVersion = json.getString("productVersion")
            }
            if (json.has("osName")) {
                osName = json.getString("osName")
            }
            if (json.has("osVersion")) {
                osVersion = json.getString("osVersion")
            }
            if (json.has("deviceBrand")) {
                deviceBrand = json.getString("deviceBrand")
            }
            if (json.has("deviceModel")) {
                deviceModel = json.getString("deviceModel")
            }
            if (json.has("operator")) {
                operator = json.getString("operator")
            }
            if (json.has("deviceType")) {
                deviceType = json.getString("deviceType")
            }
            if (json.has("appVersion")) {
                appVersion = json.getString("appVersion")
            }
            if (json.has("locale")) {
                locale = json.getString("locale")
            }
            if (json.has("timeZone")) {
                timeZone = json.getString("timeZone")
            }
            if (json.has("timeOffset")) {
                // getInt throws on a non-numeric value, which leaves externalCode unread.
                timeOffset = json.getInt("timeOffset")
            }
            if (json.has("externalCode")) {
                externalCode = json.getString("externalCode")
            }
        } catch (e: java.lang.Exception) {
            log.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
    }



    /**
     * Create device with a JSONObject
     * @param context
     * @param json
     *
     */
    fun device(context: Context, json: JSONObject) {
        // Refreshes all fields from preferences and the system before applying the values in json.
        device(context)
        val log = Log(TAG, context)
        try {
            if (json.has(JSON_DEVICE_ID)) {
                deviceId = getDeviceIdFromJson(json)
            }
            if (json.has(JSON_EXTERNAL_APPS)) {
                // Built with createArray, unlike the createArrayToPutMethod used elsewhere. The
                // raw array is also saved to preferences, so later init calls and deviceCallback
                // read it back.
                externalApps = ExternalApp.createArray(context, json.getJSONArray(JSON_EXTERNAL_APPS))
                PushPreferenceUtils.setExternalApps(context, json.getJSONArray(JSON_EXTERNAL_APPS).toString())
            }
            if (json.has("enabled")) {
                enabled = json.getBoolean("enabled")
                // Stored so that deviceCallback reports the same enabled value.
                PushPreferenceUtils.setDeviceEnabled(context, enabled)
            }
        } catch (e: Exception) {
            log.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
    }



    /**
     * Method that give value to externalCode property
     * @param appKey
     * @param exCode
     *
     */
    fun setExternalCode(appKey: String?, exCode: String?) {
        // Passes the algorithm name HmacSHA256 with appKey and exCode to DeviceUtils.hMac and
        // keeps its result in place of the preference value.
        externalCode = DeviceUtils.hMac(context, "HmacSHA256", appKey, exCode)
    }

    /**
     * Method to transform this object to JSONObject
     * @return JSONObject
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // pushToken, operator and appVersion are added only when non-null; the other
            // CoreDevice fields are put unconditionally.
            if (pushToken != null) {
                json.put(JSON_PUSH_TOKEN, pushToken)
            }
            json.put("platform", platform)
            json.put("version", version)
            json.put("productName", productName)
            json.put("productVersion", productVersion)
            json.put("osName", osName)
            json.put("osVersion", osVersion)
            json.put("deviceBrand", deviceBrand)
            json.put("deviceModel", deviceModel)
            if (operator != null) {
                json.put("operator", operator)
            }
            json.put("deviceType", deviceType)
            if (appVersion != null) {
                json.put("appVersion", appVersion)
            }
            json.put("locale", locale)
            json.put("timeZone", timeZone)
            json.put("timeOffset", timeOffset)
        } catch (e: JSONException) {
            e.printStackTrace()
            // A JSONException here returns the fields put so far, without externalApps or
            // externalCode.
            return json
        }
        try {
            // A null or empty list omits the key. Otherwise the ids are put in order, with a null
            // slot contributing a null id.
            if (externalApps != null) {
                if (externalApps?.size!! > 0) {
                    val array = JSONArray()
                    for (externalApp in externalApps!!) {
                        array.put(externalApp?.id)
                    }
                    json.put(JSON_EXTERNAL_APPS, array)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Added last and skipped while null.
            if (externalCode != null) json.put(
                "externalCode",
                externalCode
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * Convert this object in string
     * @return String
     */
    override fun toString(): String {
        // If toJson throws, the empty object is kept, so the result is {}.
        var json = JSONObject()
        try {
            json = toJson()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Helpers that work from stored preferences or raw JSON rather than from an instance.
     */
    companion object {
        private const val TAG = "[IND]" + "Device"

        //STATIC STRING FROM MODELS JSON
        private const val JSON_DEVICE_ID = "deviceId"

        /**
         * Keys shared by parsing and toJson, so the names read and written match.
         */
        private const val JSON_PUSH_TOKEN = "pushToken"

        private const val JSON_EXTERNAL_APPS = "externalApps"


        /**
         * Create JSONObject for callback method
         * @param context
         * @return JSONObject
         */
        @Throws(JSONException::class)
        fun deviceCallback(context: Context?): JSONObject? {
            val log = Log(TAG, context)
            val json = JSONObject()
            // A JSONException from these puts reaches the caller, as the annotation declares.
            json.put(JSON_DEVICE_ID, PushPreferenceUtils.getDeviceId(context))
            json.put("enabled", PushPreferenceUtils.getDeviceEnabled(context))
            try {
                // The stored string is parsed back into an array. A parse failure is logged and
                // the key omitted, and deviceId and enabled are still returned.
                if (PushPreferenceUtils.getExternalApps(context) != null) {
                    val externalApps = JSONArray(
                        PushPreferenceUtils.getExternalApps(
                            context
                        )
                    )
                    json.put(JSON_EXTERNAL_APPS, externalApps)
                }
            } catch (e: Exception) {
                log.w(e.localizedMessage).writeLog()
                e.printStackTrace()
            }
            return json
        }


        /**
         * Get device Id
         * @param json
         * @return String
         */
        @Throws(JSONException::class)
        fun getDeviceIdFromJson(json: JSONObject): String? {
            // Returns null when the key is absent, so callers can assign the result without
            // checking first.
            return if (json.has(JSON_DEVICE_ID)) json.getString(JSON_DEVICE_ID) else null
        }


        /**
         * Build a device holding the values of newDevice that differ from the stored device
         * @param context
         * @param newDevice
         * @param status
         * @return Device
         */
        fun updatePreferencesDevice(
            context: Context,
            newDevice: Device,
            status: Int
        ): Device? {
            // Device(context, "") stops right after init, so diffDevice starts with the current
            // preference and system values, not empty fields. The checks below overwrite only the
            // fields where newDevice differs from the stored device.
            val diffDevice = Device(context, "")
            try {
                val oldDevice = Device(context, "")
                // The stored string goes through the string constructor, so keys it lacks keep the
                // current values.
                val sharedDevice = PushPreferenceUtils.getDeviceJson(context)
                if (sharedDevice != null) {
                    //Si hay modelo en shared preferences,
                    val device = Device(context, sharedDevice)
                    if (newDevice.getPushToken() != device.getPushToken()) {
                        //Si el token es distinto al antiguo , meter el de la nueva
                        diffDevice.setPushToken(newDevice.getPushToken())
                    }
                    if (newDevice.platform != device.platform) {
                        diffDevice.platform = newDevice.platform
                    }
                    // Only a non-null new externalCode counts, so a null never replaces the one in
                    // diffDevice.
                    if (newDevice.externalCode != null && newDevice.externalCode != device.externalCode
                    ) {
                        diffDevice.externalCode = newDevice.externalCode
                    }
                    if (newDevice.timeOffset != device.timeOffset) {
                        diffDevice.timeOffset = newDevice.timeOffset
                    }
                    if (newDevice.timeZone != device.timeZone) {
                        diffDevice.timeZone = newDevice.timeZone
                    }
                    if (newDevice.locale != device.locale) {
                        diffDevice.locale = newDevice.locale
                    }
                    // STATUS_DEFAULT leaves enabled as it is; any other status sets enabled to
                    // whether status equals STATUS_ENABLE.
                    if (status != DeviceStatus.STATUS_DEFAULT) diffDevice.enabled = status == DeviceStatus.STATUS_ENABLE
                    if (newDevice.appVersion != device.appVersion) diffDevice.appVersion =
                        newDevice.appVersion
                    if (newDevice.deviceType != device.deviceType) diffDevice.deviceType =
                        newDevice.deviceType
                    if (newDevice.operator != device.operator) diffDevice.operator =
                        newDevice.operator
                    if (newDevice.deviceModel != device.deviceModel) diffDevice.deviceModel =
                        newDevice.deviceModel
                    if (newDevice.deviceBrand != device.deviceBrand) diffDevice.deviceBrand =
                        newDevice.deviceBrand
                    if (newDevice.osName != device.osName) diffDevice.osName = newDevice.osName
                    if (newDevice.productVersion != device.productVersion) diffDevice.productVersion =
                        newDevice.productVersion
                    if (newDevice.productName != device.productName) diffDevice.productName =
                        newDevice.productName
                    if (newDevice.version != device.version) diffDevice.version =
                        newDevice.version
                    // >>>> externalApps
                    if (newDevice.getExternalApps() != null && device.getExternalApps() != null) {
                        var i = 0
                        while (i < newDevice.getExternalApps()!!.size) {
                            var matchFound = false
                            for (j in device.getExternalApps()!!.indices) {
                                if (newDevice.getExternalApps()!![i]?.id == device.getExternalApps()!![j]?.id
                                ) {
                                    matchFound = true
                                }
                            }
                            if (!matchFound) {
                                // no stored app matches: take the new list and leave the loop
                                i = newDevice.getExternalApps()!!.size
                                diffDevice.setExternalApps(newDevice.getExternalApps())
                            }
                            i++
                        }
                    }
                } else if (status != DeviceStatus.STATUS_DEFAULT) {
                    // With nothing stored, only an explicit status changes enabled; every other
                    // field keeps its init value.
                    diffDevice.enabled = status == DeviceStatus.STATUS_ENABLE
                }
            } catch (e: java.lang.Exception) {
                // An exception stops the comparison, but diffDevice is still returned with what
                // was set so far.
                e.printStackTrace()
            }


            return diffDevice
        }
    }
}
