/*
 * Reads and writes the SDK's settings in one private SharedPreferences file named PREFS_NAME.
 * Every key is PREFS_NAME, a dot and a setting name, such as com.oblazo.prefs.deviceId. The typed
 * setters and getters all go through the generic ones, which supply fixed defaults, so a missing
 * key reads as null, false or zero. Other code depends on those defaults; for example, Oblazo
 * chooses POST or PUT from getDeviceId and logOut clears the external id by setting it to null.
 */
package com.oblazo.android.commons.utils

import android.content.Context
import android.content.SharedPreferences

import com.oblazo.android.commons.models.LogLevel

/**
 * Every setting lives in one SharedPreferences file under PREFS_NAME plus a suffix, so each
 * module's util reads and writes the same key for the same setting.
 */
open class CorePreferenceUtils {

    companion object {
        /**
         * Also serves as the prefix of every key, so the file name and the key prefix change
         * together.
         */
        private const val PREFS_NAME = "com.oblazo.prefs"

        /**
         * Stored as an Int, unlike the other on/off flags; see getApiEnabled.
         */
        private const val PREFS_API_ENABLED = "$PREFS_NAME.apiEnabled"
        private const val PREFS_API_URL = "$PREFS_NAME.apiURL"
        private const val PREFS_APP_KEY = "$PREFS_NAME.appKey"
        private const val PREFS_APPLICATION_ID = "$PREFS_NAME.applicationId"
        private const val PREFS_AUTH_TOKEN = "$PREFS_NAME.authToken"
        private const val PREFS_AVOID_CYPHER = "$PREFS_NAME.avoidCypher"
        private const val PREFS_CONFIG_V2 = "$PREFS_NAME.configV2"
        private const val PREFS_CONFIG_V2_CONTENT_AVAILABLE = "$PREFS_NAME.configV2ContentAvailable"
        private const val PREFS_CONFIG_V2_SERVICE_SYNC_TIME = "$PREFS_NAME.configV2ServiceSyncTime"
        private const val PREFS_DEFAULT_ACTIVITY = "$PREFS_NAME.defaultActivity"
        /**
         * Oblazo.registerDevice checks the format of this value to choose between creating and
         * updating the device.
         */
        private const val PREFS_DEVICE_ID = "$PREFS_NAME.deviceId"
        /**
         * Set by Oblazo.logIn and cleared by Oblazo.logOut once its callback has run.
         */
        private const val PREFS_EXTERNAL_ID = "$PREFS_NAME.externalId"
        private const val PREFS_HARMONY_ENABLED = "$PREFS_NAME.harmonyEnabled"
        private const val PREFS_INAPP_CONFIGURATION_ENABLED = "$PREFS_NAME.inAppConfigurationEnabled"
        private const val PREFS_INBOX_API_URL = "$PREFS_NAME.inboxApiURL"
        private const val PREFS_INBOX_AUTH_MODE = "$PREFS_NAME.inboxAuthMode"
        private const val PREFS_LOCATION_ACCURACY = "$PREFS_NAME.locationAccuracy"
        private const val PREFS_LOCATION_DISTANCE = "$PREFS_NAME.locationDistance"
        private const val PREFS_LOCATION_ENABLED = "$PREFS_NAME.locationEnabled"
        private const val PREFS_LOCATION_LATITUDE = "$PREFS_NAME.locationLatitude"
        private const val PREFS_LOCATION_LONGITUDE = "$PREFS_NAME.locationLongitude"
        private const val PREFS_LOCATION_UPDATE_MINUTES = "$PREFS_NAME.locationUpdateMinutes"
        private const val PREFS_LOG_LEVEL = "$PREFS_NAME.logLevel"
        private const val PREFS_MAINTENANCE_START = "$PREFS_NAME.maintenanceStart"
        private const val PREFS_MAINTENANCE_END = "$PREFS_NAME.maintenanceEnd"
        private const val PREFS_NETWORK_EVENTS_ENABLED = "$PREFS_NAME.networkEventsEnabled"
        private const val PREFS_NETWORK_UPDATE_MINUTES = "$PREFS_NAME.networkUpdateMinutes"
        private const val PREFS_PRODUCT_NAME = "$PREFS_NAME.productName"
        private const val PREFS_PRODUCT_VERSION = "$PREFS_NAME.productVersion"
        private const val PREFS_SECURED_DATA_ENABLED = "$PREFS_NAME.securedDataEnabled"
        private const val PREFS_SECURE_SENDING_APP_PUBLIC_KEY = "$PREFS_NAME.secureSendingAppPublicKey"
        private const val PREFS_SERVICE_SYNC_TIME = "$PREFS_NAME.serviceSyncTime"

        /**
         * Looked up on every call rather than cached; MODE_PRIVATE limits the file to this app.
         */
        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Absent keys answer null here, false, 0, 0L and 0f in the getters below, so a stored zero
         * or false cannot be told apart from a missing value.
         */
        @JvmStatic
        fun getString(context: Context, key: String): String? = preferences(context).getString(key, null)

        /**
         * Every boolean flag read through this getter is off until it is set.
         */
        @JvmStatic
        fun getBoolean(context: Context, key: String): Boolean = preferences(context).getBoolean(key, false)

        @JvmStatic
        fun getInt(context: Context, key: String): Int = preferences(context).getInt(key, 0)

        @JvmStatic
        fun getLong(context: Context, key: String): Long = preferences(context).getLong(key, 0)

        @JvmStatic
        fun getFloat(context: Context, key: String): Float = preferences(context).getFloat(key, 0f)

        /**
         * A null value removes the key, so its getter answers the default again.
         */
        @JvmStatic
        fun setString(context: Context, key: String, value: String?): Boolean =
            preferences(context).edit().putString(key, value).commit()

        /**
         * Every setter here uses commit, which writes synchronously on the calling thread and
         * returns whether the write reached storage.
         */
        @JvmStatic
        fun setBoolean(context: Context, key: String, value: Boolean): Boolean =
            preferences(context).edit().putBoolean(key, value).commit()

        @JvmStatic
        fun setInt(context: Context, key: String, value: Int): Boolean =
            preferences(context).edit().putInt(key, value).commit()

        @JvmStatic
        fun setLong(context: Context, key: String, value: Long): Boolean =
            preferences(context).edit().putLong(key, value).commit()

        @JvmStatic
        fun setFloat(context: Context, key: String, value: Float): Boolean =
            preferences(context).edit().putFloat(key, value).commit()

        /**
         * The platform is on until a configuration turns it off.
         */
        @JvmStatic
        fun getApiEnabled(context: Context): Boolean = preferences(context).getInt(PREFS_API_ENABLED, 1) == 1

        /**
         * Takes an Int, not a Boolean; only 1 makes getApiEnabled true.
         */
        @JvmStatic
        fun setApiEnabled(context: Context, value: Int): Boolean = setInt(context, PREFS_API_ENABLED, value)

        @JvmStatic
        fun getApiURL(context: Context): String? = getString(context, PREFS_API_URL)

        @JvmStatic
        fun setApiURL(context: Context, value: String?): Boolean = setString(context, PREFS_API_URL, value)

        @JvmStatic
        fun getAppKey(context: Context): String? = getString(context, PREFS_APP_KEY)

        @JvmStatic
        fun setAppKey(context: Context, value: String?): Boolean = setString(context, PREFS_APP_KEY, value)

        @JvmStatic
        fun getApplicationId(context: Context): String? = getString(context, PREFS_APPLICATION_ID)

        @JvmStatic
        fun setApplicationId(context: Context, value: String?): Boolean = setString(context, PREFS_APPLICATION_ID, value)

        @JvmStatic
        fun getAuthToken(context: Context): String? = getString(context, PREFS_AUTH_TOKEN)

        @JvmStatic
        fun setAuthToken(context: Context, value: String?): Boolean = setString(context, PREFS_AUTH_TOKEN, value)

        /**
         * Write-only here: this class has no getter for the flag.
         */
        @JvmStatic
        fun setAvoidCypher(context: Context, value: Boolean): Boolean = setBoolean(context, PREFS_AVOID_CYPHER, value)

        @JvmStatic
        fun getConfigV2(context: Context): String? = getString(context, PREFS_CONFIG_V2)

        @JvmStatic
        fun setConfigV2(context: Context, value: String?): Boolean = setString(context, PREFS_CONFIG_V2, value)

        /**
         * Write-only here, like setAvoidCypher.
         */
        @JvmStatic
        fun setConfigV2ContentAvailable(context: Context, value: Boolean): Boolean =
            setBoolean(context, PREFS_CONFIG_V2_CONTENT_AVAILABLE, value)

        @JvmStatic
        fun getConfigV2ServiceSyncTime(context: Context): String? = getString(context, PREFS_CONFIG_V2_SERVICE_SYNC_TIME)

        @JvmStatic
        fun setConfigV2ServiceSyncTime(context: Context, value: String?): Boolean =
            setString(context, PREFS_CONFIG_V2_SERVICE_SYNC_TIME, value)

        @JvmStatic
        fun getDefaultActivity(context: Context): String? = getString(context, PREFS_DEFAULT_ACTIVITY)

        @JvmStatic
        fun setDefaultActivity(context: Context, value: String?): Boolean = setString(context, PREFS_DEFAULT_ACTIVITY, value)

        /**
         * Null until a device id is stored, which Oblazo treats as a new device.
         */
        @JvmStatic
        fun getDeviceId(context: Context): String? = getString(context, PREFS_DEVICE_ID)

        @JvmStatic
        fun setDeviceId(context: Context, value: String?): Boolean = setString(context, PREFS_DEVICE_ID, value)

        @JvmStatic
        fun getExternalId(context: Context): String? = getString(context, PREFS_EXTERNAL_ID)

        /**
         * Passing null removes the key, which is how Oblazo.logOut clears the external id.
         */
        @JvmStatic
        fun setExternalId(context: Context, value: String?): Boolean = setString(context, PREFS_EXTERNAL_ID, value)

        @JvmStatic
        fun getHarmonyEnabled(context: Context): Boolean = getBoolean(context, PREFS_HARMONY_ENABLED)

        @JvmStatic
        fun setHarmonyEnabled(context: Context, value: Boolean): Boolean = setBoolean(context, PREFS_HARMONY_ENABLED, value)

        @JvmStatic
        fun isInAppConfigurationEnabled(context: Context): Boolean = getBoolean(context, PREFS_INAPP_CONFIGURATION_ENABLED)

        @JvmStatic
        fun setInAppConfigurationEnabled(context: Context, value: Boolean): Boolean =
            setBoolean(context, PREFS_INAPP_CONFIGURATION_ENABLED, value)

        @JvmStatic
        fun getInBoxApiURL(context: Context): String? = getString(context, PREFS_INBOX_API_URL)

        @JvmStatic
        fun setInBoxApiURL(context: Context, value: String?): Boolean = setString(context, PREFS_INBOX_API_URL, value)

        @JvmStatic
        fun getInboxAuthMode(context: Context): String? = getString(context, PREFS_INBOX_AUTH_MODE)

        @JvmStatic
        fun setInboxAuthMode(context: Context, value: String?): Boolean = setString(context, PREFS_INBOX_AUTH_MODE, value)

        /**
         * Write-only here; no getter reads the accuracy back.
         */
        @JvmStatic
        fun setLocationAccuracy(context: Context, value: Int): Boolean = setInt(context, PREFS_LOCATION_ACCURACY, value)

        @JvmStatic
        fun getLocationDistance(context: Context): Int = getInt(context, PREFS_LOCATION_DISTANCE)

        @JvmStatic
        fun setLocationDistance(context: Context, value: Int): Boolean = setInt(context, PREFS_LOCATION_DISTANCE, value)

        /**
         * Oblazo.onRequestPermissionsResult checks this before starting location updates after a
         * location grant.
         */
        @JvmStatic
        fun getLocationEnabled(context: Context): Boolean = getBoolean(context, PREFS_LOCATION_ENABLED)

        @JvmStatic
        fun setLocationEnabled(context: Context, value: Boolean): Boolean = setBoolean(context, PREFS_LOCATION_ENABLED, value)

        /**
         * Latitude and longitude both default to 0f, so an unset position reads as 0, 0.
         */
        @JvmStatic
        fun getLocationLatitude(context: Context): Float = getFloat(context, PREFS_LOCATION_LATITUDE)

        @JvmStatic
        fun setLocationLatitude(context: Context, value: Float): Boolean = setFloat(context, PREFS_LOCATION_LATITUDE, value)

        @JvmStatic
        fun getLocationLongitude(context: Context): Float = getFloat(context, PREFS_LOCATION_LONGITUDE)

        @JvmStatic
        fun setLocationLongitude(context: Context, value: Float): Boolean = setFloat(context, PREFS_LOCATION_LONGITUDE, value)

        /**
         * Zero when nothing has been stored.
         */
        @JvmStatic
        fun getLocationUpdateMinutes(context: Context): Int = getInt(context, PREFS_LOCATION_UPDATE_MINUTES)

        @JvmStatic
        fun setLocationUpdateMinutes(context: Context, value: Int): Boolean =
            setInt(context, PREFS_LOCATION_UPDATE_MINUTES, value)

        /**
         * Without a context, or before a level is stored, there is no level (null).
         */
        @JvmStatic
        fun getLogLevel(context: Context?): LogLevel? {
            // A null context answers null before any preferences lookup.
            if (context == null) return null
            // An unset level reads as 0.
            val level = getInt(context, PREFS_LOG_LEVEL)
            // Returns the first LogLevel whose level equals the stored Int, or null when none
            // does. Example: a stored 3 gives the first entry with level 3, and an unset key gives
            // the entry with level 0 if there is one.
            return LogLevel.values().firstOrNull { it.level == level }
        }

        @JvmStatic
        fun setLogLevel(context: Context, value: LogLevel): Boolean = setInt(context, PREFS_LOG_LEVEL, value.level ?: 0)

        @JvmStatic
        fun getMaintenanceStart(context: Context): String? = getString(context, PREFS_MAINTENANCE_START)

        @JvmStatic
        fun setMaintenanceStart(context: Context, value: String?): Boolean = setString(context, PREFS_MAINTENANCE_START, value)

        @JvmStatic
        fun getMaintenanceEnd(context: Context): String? = getString(context, PREFS_MAINTENANCE_END)

        @JvmStatic
        fun setMaintenanceEnd(context: Context, value: String?): Boolean = setString(context, PREFS_MAINTENANCE_END, value)

        @JvmStatic
        fun getNetworkEventsEnabled(context: Context): Boolean = getBoolean(context, PREFS_NETWORK_EVENTS_ENABLED)

        @JvmStatic
        fun setNetworkEventsEnabled(context: Context, value: Boolean): Boolean =
            setBoolean(context, PREFS_NETWORK_EVENTS_ENABLED, value)

        /**
         * Zero when nothing has been stored, like the other minute settings.
         */
        @JvmStatic
        fun getNetworkUpdateMinutes(context: Context): Int = getInt(context, PREFS_NETWORK_UPDATE_MINUTES)

        @JvmStatic
        fun setNetworkUpdateMinutes(context: Context, value: Int): Boolean = setInt(context, PREFS_NETWORK_UPDATE_MINUTES, value)

        @JvmStatic
        fun getProductName(context: Context): String? = getString(context, PREFS_PRODUCT_NAME)

        @JvmStatic
        fun setProductName(context: Context, value: String?): Boolean = setString(context, PREFS_PRODUCT_NAME, value)

        @JvmStatic
        fun getProductVersion(context: Context): String? = getString(context, PREFS_PRODUCT_VERSION)

        @JvmStatic
        fun setProductVersion(context: Context, value: String?): Boolean = setString(context, PREFS_PRODUCT_VERSION, value)

        @JvmStatic
        fun getSecuredDataEnabled(context: Context): Boolean = getBoolean(context, PREFS_SECURED_DATA_ENABLED)

        @JvmStatic
        fun setSecuredDataEnabled(context: Context, value: Boolean): Boolean =
            setBoolean(context, PREFS_SECURED_DATA_ENABLED, value)

        @JvmStatic
        fun getSecureSendingAppPublicKey(context: Context): String? = getString(context, PREFS_SECURE_SENDING_APP_PUBLIC_KEY)

        @JvmStatic
        fun setSecureSendingAppPublicKey(context: Context, value: String?): Boolean =
            setString(context, PREFS_SECURE_SENDING_APP_PUBLIC_KEY, value)

        /**
         * An Int, while getConfigV2ServiceSyncTime keeps its sync time as a String under a
         * different key.
         */
        @JvmStatic
        fun getServiceSyncTime(context: Context): Int = getInt(context, PREFS_SERVICE_SYNC_TIME)

        @JvmStatic
        fun setServiceSyncTime(context: Context, value: Int): Boolean = setInt(context, PREFS_SERVICE_SYNC_TIME, value)
    }
}
