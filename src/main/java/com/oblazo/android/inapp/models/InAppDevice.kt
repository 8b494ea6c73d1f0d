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

/**
 * Device description built eagerly in init; every field is filled from context, Build and defaults
 * at construction.
 */
class InAppDevice(context: Context): CoreDevice() {

    private val TAG:String = "[IND]InAppDevice"
    private val JSON_DEVICE_ID: String = "deviceId"

    /**
     * Created before init runs, because the setters below log through it on failure.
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
        // Must run before toJson; it seeds "unknown" so the field is never null even when
        // telephony is unavailable.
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
        return if (json.has(JSON_DEVICE_ID)) json.getString(JSON_DEVICE_ID) else null
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("platform", getPlatform())
        json.put("version", getVersion())
        json.put("productName", getProductName())
        json.put("productVersion", getProductVersion())
        json.put("osName", getOsName())
        json.put("osVersion", getOsVersion())
        json.put("deviceBrand", getDeviceBrand())
        json.put("deviceModel", getDeviceModel())
        // Optional fields are left out of the JSON rather than sent as null.
        if (getOperator() != null) json.put(
            "operator",
            getOperator()
        )
        json.put("deviceType", getDeviceType())
        if (getAppVersion() != null) json.put("appVersion", getAppVersion())
        json.put("locale", getLocale())
        json.put("timeZone", getTimeZone())
        // Offset in minutes, e.g. UTC+2 gives 7200000 ms / 1000 / 60 = 120.
        json.put("timeOffset", getTimeOffset())
        if (getExternalCode() != null) json.put("externalCode", getExternalCode())
        return json
    }

    private fun setExternalCode(context: Context) {
        super.setExternalCode(CorePreferenceUtils.getExternalId(context))
    }

    private fun setOperator(context: Context?) {
        setOperator("unknown")
        try {
            val telephonyManager: TelephonyManager =
                context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // An empty operator name keeps the "unknown" default.
            if (telephonyManager.networkOperatorName != null && telephonyManager.networkOperatorName != "") {
                super.setOperator(telephonyManager.networkOperatorName)
            }
        } catch (e: Exception) {
            log!!.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
    }

    private fun setAppVersion(context: Context?) {
        try {
            super.setAppVersion(
                context!!.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).versionName
            )
        } catch (e: Exception) {
            // If the package lookup fails, appVersion stays null and is omitted from toJson.
            log!!.w(e.localizedMessage).writeLog()
            e.printStackTrace()
        }
    }

    private fun setProductName(context: Context?) {
        super.setProductName(CorePreferenceUtils.getProductName(context!!))
    }

    private fun setProductVersion(context: Context?) {
        super.setProductVersion(CorePreferenceUtils.getProductVersion(context!!))
    }

    private fun setPlatform(context: Context) {
        val platform = "android"
        // The "harmony" preference overrides the platform name; osName stays "Android" either way.
        super.setPlatform(if (CorePreferenceUtils.getHarmonyEnabled(context)) "harmony" else platform)
    }

    private fun setOsName() {
        super.setOsName("Android")
    }

    private fun setDeviceType(context: Context?) {
        super.setDeviceType(if (Utils.isTablet(context!!)) "tablet" else "mobile")
    }

    private fun setDeviceBrand() {
        // Locale.ROOT keeps uppercasing independent of the device language.
        super.setDeviceBrand(Build.BRAND.uppercase(Locale.ROOT))
    }

    private fun setDeviceModel() {
        super.setDeviceModel(Build.MODEL.uppercase(Locale.ROOT))
    }

    private fun setOsVersion() {
        super.setOsVersion(Build.VERSION.RELEASE)
        // Second call appends the SDK level to the release, e.g. "13" becomes "13 (SDK:33)".
        super.setOsVersion("${getOsVersion()} (SDK:${Build.VERSION.SDK_INT})")
    }

    private fun setLocale() {
        if (Locale.getDefault() != null) super.setLocale(
            Locale.getDefault().toString()
        )
    }

    private fun setTimeZone() {
        val timeZone = TimeZone.getDefault()
        if (timeZone != null) {
            super.setTimeZone(timeZone.id)
            // Offset is for the current instant, so it includes daylight saving in effect now.
            super.setTimeOffset(timeZone.getOffset(System.currentTimeMillis()) / 1000 / 60)
        }
    }
}
