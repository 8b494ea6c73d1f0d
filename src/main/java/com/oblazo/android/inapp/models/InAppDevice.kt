/*
 * Fills the inherited CoreDevice fields at construction from build values, telephony, the package
 * manager, stored preferences, and the default locale and time zone; toJson then serializes them.
 * Each private setter writes one field. The setters that can fail log a warning and keep a
 * fallback or earlier value instead of throwing.
 */
package com.oblazo.android.inapp.models

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import com.oblazo.android.commons.models.CoreDevice
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.Utils

import org.json.JSONObject

import java.util.Locale
import java.util.TimeZone

class InAppDevice(context: Context): CoreDevice() {

    private val TAG:String = "[IND]InAppDevice"
    private val JSON_DEVICE_ID: String = "deviceId"

    /**
     * Declared before the init block so it is already set when the setters' catch blocks use it.
     * Kotlin runs property initializers and init blocks in source order, and TAG must likewise
     * come before it.
     */
    private var log: Log? = Log(TAG, context)

    init {
        setPlatform(context)
        setProductName(context)
        setProductVersion(context)
        setOsName()
        setOsVersion()
        setDeviceBrand()
        setDeviceModel()
        setOperator(context)
        setDeviceType(context)
        setAppVersion(context)
        setExternalCode(context)
        setLocale()
        setTimeZone()
    }

    /*##########################################################################
    ################################    PUBLIC    #############################
    ##########################################################################*/
    fun getDeviceIdFromJson(json: JSONObject): String? {
        // Returns null rather than throwing when the key is absent.
        return if (json.has(JSON_DEVICE_ID)) json.getString(JSON_DEVICE_ID) else null
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("platform", platform)
        json.put("version", version)
        json.put("productName", productName)
        json.put("productVersion", productVersion)
        json.put("osName", osName)
        json.put("osVersion", osVersion)
        json.put("deviceBrand", deviceBrand)
        json.put("deviceModel", deviceModel)
        // Only operator, appVersion and externalCode are guarded against null; the other fields
        // are put as they are.
        if (operator != null) json.put(
            "operator",
            operator
        )
        json.put("deviceType", deviceType)
        if (appVersion != null) json.put("appVersion", appVersion)
        json.put("locale", locale)
        json.put("timeZone", timeZone)
        json.put("timeOffset", timeOffset)
        if (externalCode != null) json.put("externalCode", externalCode)
        return json
    }

    private fun setExternalCode(context: Context) {
        super.externalCode = CorePreferenceUtils.getExternalId(context)
    }

    private fun setOperator(context: Context?) {
        // This fallback stays when the operator name is null or empty, or when the service lookup
        // fails, for example when a null service fails the cast.
        operator = "unknown"
        try {
            val telephonyManager: TelephonyManager =
                context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.networkOperatorName != null && telephonyManager.networkOperatorName != "") {
                super.operator = telephonyManager.networkOperatorName
            }
        } catch (e: Exception) {
            log!!.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
    }

    private fun setAppVersion(context: Context?) {
        try {
            // On failure, such as a package lookup error, appVersion keeps whatever value it had
            // and only a warning is logged.
            super.appVersion = (
                context!!.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).versionName
            )
        } catch (e: Exception) {
            log!!.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
    }

    private fun setProductName(context: Context?) {
        super.productName = CorePreferenceUtils.getProductName(context!!)
    }

    private fun setProductVersion(context: Context?) {
        super.productVersion = CorePreferenceUtils.getProductVersion(context!!)
    }

    private fun setPlatform(context: Context) {
        // Chooses "harmony" only when the stored harmony flag is on, otherwise "android".
        super.platform = if (CorePreferenceUtils.getHarmonyEnabled(context)) "harmony" else "android"
    }

    private fun setOsName() {
        super.osName = "Android"
    }

    private fun setDeviceType(context: Context?) {
        super.deviceType = if (Utils.isTablet(context!!)) "tablet" else "mobile"
    }

    private fun setDeviceBrand() {
        // Locale.ROOT keeps the upper-casing independent of the device's language settings.
        super.deviceBrand = Build.BRAND.uppercase(Locale.ROOT)
    }

    private fun setDeviceModel() {
        super.deviceModel = Build.MODEL.uppercase(Locale.ROOT)
    }

    private fun setOsVersion() {
        super.osVersion = Build.VERSION.RELEASE
        // Appends the API level to the release name, for example "14" becomes "14 (SDK:34)".
        super.osVersion = "${osVersion} (SDK:${Build.VERSION.SDK_INT})"
    }

    private fun setLocale() {
        if (Locale.getDefault() != null) super.locale = (
            Locale.getDefault().toString()
        )
    }

    private fun setTimeZone() {
        val timeZone = TimeZone.getDefault()
        if (timeZone != null) {
            super.timeZone = timeZone.id
            // Offset in minutes at the current moment, so daylight saving is included: for a zone
            // two hours ahead, 7200000 ms / 1000 / 60 = 120.
            super.timeOffset = timeZone.getOffset(System.currentTimeMillis()) / 1000 / 60
        }
    }
}
