/*
 * Holds module-wide constants: geofence parameters, time windows in milliseconds, request and
 * service codes, manifest property keys, platform names and service endpoint URLs, all internal to
 * the module.
 */
package com.oblazo.android.commons

internal object Constants {
    internal const val GEOFENCE_RADIUS_IN_METERS = 150F
    internal const val GEOFENCE_DWELL_IN_MILLISECONDS = 600000
    internal const val GEOFENCE_RESPONSIVE_IN_MILISECONDS = 120000
    /**
     * 24*60*60*1000 = 86,400,000 (one day) is computed as an Int, which it fits, and only then
     * widened to Long.
     */
    internal const val GEOFENCE_EXPIRATION_IN_MILLISECONDS = (24 * 60 * 60 * 1000).toLong()
    /**
     * Ten minutes: 10*60*1000 = 600,000 ms.
     */
    internal const val TIMESTAMP = 10 * 60 * 1000
    /**
     * Seven days is 604,800,000 ms, below the Int maximum of 2,147,483,647, so it stays an Int
     * without overflow.
     */
    internal const val PUSH_REQUEST_TIMESTAMP = 7 * 24 * 60 * 60 * 1000
    internal const val ALGORITHM_SHA_256 = "HmacSHA256"
    internal const val REQUEST_PERMISSION_CODE = 50001
    internal const val REQUEST_PUSH_PERMISSION_CODE = 50002
    internal const val SERVICE_STATISTIC_CODE = 50010
    internal const val SERVICE_NIGHT_CODE = 50011
    internal const val SERVICE_LOCATION_CODE = 50012
    internal const val SHARED_PREFERENCES_GOOGLE = "com.google.android.gms.appid"
    internal const val PROPERTY_ACTIVITY = "oblazo.activity"
    internal const val PROPERTY_COLOR = "oblazo.color"
    internal const val PROPERTY_ICON = "oblazo.icon"
    /**
     * The default platform holds the same string as the Android one.
     */
    internal const val PLATFORM_DEFAULT = "android"
    internal const val PLATFORM_ANDROID = "android"
    internal const val PLATFORM_HARMONY = "harmony"

    internal const val DEVICE_API = "https://device-api.vendor.example/v1"
    internal const val DEV_DEVICE_API_V2 = "https://dev-device-api.vendor.example/v2"
    internal const val DEVICE_API_V2 = "https://device-api.vendor.example/v2"
    internal const val INBOX_API = "https://inbox-api.vendor.example/v1"
    internal const val INAPP_API = "https://inapp-api.vendor.example/v1"
    internal const val TOKEN = "token"
}
