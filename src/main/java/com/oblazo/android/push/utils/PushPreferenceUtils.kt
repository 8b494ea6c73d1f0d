/*
 * Keeps the push module's settings as static accessors on the companion. Values owned by the push
 * module are stored under keys prefixed with PREFS_NAME through the getBoolean, getString, getLong
 * and matching set helpers it calls. Values the core also uses are read and written through
 * CorePreferenceUtils' own accessors. Getters that take a nullable Context return null, or true
 * for getDeviceEnabled, without touching storage when the context is null.
 */
package com.oblazo.android.push.utils

import android.content.Context

import com.oblazo.android.commons.models.LayoutBasic
import com.oblazo.android.commons.utils.CorePreferenceUtils

/**
 * Push settings. Those the core also keeps (device id, external id, product, Harmony, network)
 * are read and written through CorePreferenceUtils, so both reach the same key.
 */
class PushPreferenceUtils : CorePreferenceUtils() {

    /**
     * Every key carries the PREFS_NAME prefix; for example, PREFS_PUSH_TOKEN is
     * "com.oblazo.prefs.pushToken".
     */
    companion object {
        private const val PREFS_NAME = "com.oblazo.prefs"

        private const val PREFS_ALWAYS_LAUNCH_ON_INIT = "$PREFS_NAME.alwaysLaunchOnInit"
        private const val PREFS_DEVICE_ENABLED = "$PREFS_NAME.deviceEnabled"
        private const val PREFS_DEVICE_JSON = "$PREFS_NAME.deviceJson"
        private const val PREFS_EXTERNAL_APPS = "$PREFS_NAME.externalApps"
        private const val PREFS_LAYOUT_BASIC = "$PREFS_NAME.layoutBasic"
        private const val PREFS_PUSH_TOKEN = "$PREFS_NAME.pushToken"
        private const val PREFS_PUT_REQUEST_TIMESTAMP = "$PREFS_NAME.putRequestTimestamp"
        private const val PREFS_SENDER_ID = "$PREFS_NAME.senderId"
        private const val PREFS_WIFI_FILTER_ENABLED = "$PREFS_NAME.wifiFilterEnabled"

        fun getAlwaysLaunchOnInit(context: Context): Boolean = getBoolean(context, PREFS_ALWAYS_LAUNCH_ON_INIT)

        fun setAlwaysLaunchOnInit(context: Context, value: Boolean): Boolean =
            setBoolean(context, PREFS_ALWAYS_LAUNCH_ON_INIT, value)

        /**
         * A device counts as enabled until the platform answers otherwise.
         */
        fun getDeviceEnabled(context: Context?): Boolean =
            context == null || context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_DEVICE_ENABLED, true)

        /**
         * PushServiceUtils.getPushDeviceStatus also writes this whenever a status other than the
         * default is given.
         */
        fun setDeviceEnabled(context: Context, value: Boolean): Boolean = setBoolean(context, PREFS_DEVICE_ENABLED, value)

        /**
         * A null context gives null, and the core value is returned unchanged.
         */
        fun getDeviceId(context: Context?): String? = context?.let { CorePreferenceUtils.getDeviceId(it) }

        /**
         * The device as last sent to the platform.
         */
        fun getDeviceJson(context: Context?): String? = context?.let { getString(it, PREFS_DEVICE_JSON) }

        /**
         * getDeviceJson reads this value back under the same key.
         */
        fun setDeviceJson(context: Context, value: String?): Boolean = setString(context, PREFS_DEVICE_JSON, value)

        /**
         * The external apps setting is kept as one raw string, and any parsing is left to callers.
         */
        fun getExternalApps(context: Context?): String? = context?.let { getString(it, PREFS_EXTERNAL_APPS) }

        fun setExternalApps(context: Context, value: String?): Boolean = setString(context, PREFS_EXTERNAL_APPS, value)

        /**
         * Because this is owned by the core, it reflects whatever CorePreferenceUtils last stored,
         * including values set by logIn or logOut.
         */
        fun getExternalId(context: Context): String? = CorePreferenceUtils.getExternalId(context)

        fun getHarmonyEnabled(context: Context): Boolean = CorePreferenceUtils.getHarmonyEnabled(context)

        /**
         * The layout is stored by enum name. A stored name that does not match a LayoutBasic
         * constant makes valueOf throw IllegalArgumentException.
         */
        fun getLayoutBasic(context: Context?): LayoutBasic? =
            context?.let { c -> getString(c, PREFS_LAYOUT_BASIC)?.let { LayoutBasic.valueOf(it) } }

        /**
         * A null layout passes a null name to setString.
         */
        fun setLayoutBasic(context: Context, value: LayoutBasic?): Boolean = setString(context, PREFS_LAYOUT_BASIC, value?.name)

        /**
         * ServiceUtils.registerServices starts the network pulse only when this is true and
         * getNetworkUpdateMinutes is above 0.
         */
        fun getNetworkEventsEnabled(context: Context): Boolean = CorePreferenceUtils.getNetworkEventsEnabled(context)

        fun setNetworkEventsEnabled(context: Context, value: Boolean): Boolean =
            CorePreferenceUtils.setNetworkEventsEnabled(context, value)

        /**
         * ServiceUtils.registerNetworkService uses this as the delay in minutes before the next
         * pulse alarm.
         */
        fun getNetworkUpdateMinutes(context: Context): Int = CorePreferenceUtils.getNetworkUpdateMinutes(context)

        fun setNetworkUpdateMinutes(context: Context, value: Int): Boolean =
            CorePreferenceUtils.setNetworkUpdateMinutes(context, value)

        fun getProductName(context: Context): String? = CorePreferenceUtils.getProductName(context)

        fun getProductVersion(context: Context): String? = CorePreferenceUtils.getProductVersion(context)

        fun getPushToken(context: Context): String? = getString(context, PREFS_PUSH_TOKEN)

        fun setPushToken(context: Context, value: String?): Boolean = setString(context, PREFS_PUSH_TOKEN, value)

        /**
         * The value is in milliseconds; PushValidations.isPutRequestExceed compares it with
         * System.currentTimeMillis.
         */
        fun getPutRequestTimestamp(context: Context): Long = getLong(context, PREFS_PUT_REQUEST_TIMESTAMP)

        fun setPutRequestTimestamp(context: Context, value: Long): Boolean = setLong(context, PREFS_PUT_REQUEST_TIMESTAMP, value)

        fun getSenderId(context: Context): String? = getString(context, PREFS_SENDER_ID)

        fun setSenderId(context: Context, value: String?): Boolean = setString(context, PREFS_SENDER_ID, value)

        fun getWifiFilterEnabled(context: Context): Boolean = getBoolean(context, PREFS_WIFI_FILTER_ENABLED)

        fun setWifiFilterEnabled(context: Context, value: Boolean): Boolean = setBoolean(context, PREFS_WIFI_FILTER_ENABLED, value)
    }
}
