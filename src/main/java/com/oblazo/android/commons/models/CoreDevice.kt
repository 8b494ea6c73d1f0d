/*
 * Holds a device's identity and environment details as mutable nullable properties, with companion
 * constants naming the JSON key for each one. The class does no parsing or serializing itself, so
 * whatever fills or reads these properties must pair each one with its matching constant.
 */
package com.oblazo.android.commons.models

open class CoreDevice {
    /**
     * Only code inside CoreDevice can assign this, subclasses included, and the companion lists no
     * JSON key for it.
     */
    var persistentCode: String? = null
        private set
    var externalCode: String? = null
    var enabled: Boolean = false
    var locale: String? = null
    var timeZone: String? = null
    /**
     * Nullable, so an unset offset stays distinct from an offset of 0.
     */
    var timeOffset: Int? = null
    var operator: String? = null
    var osName: String? = null
    var osVersion: String? = null
    var deviceBrand: String? = null
    var deviceModel: String? = null
    var deviceType: String? = null
    var platform: String? = null
    var productVersion: String? = null
    var productName: String? = null
    var version: String? = null
    var appVersion: String? = null

    companion object {
        const val JSON_ENABLED = "enabled"
        const val JSON_EXTERNAL_CODE = "externalCode"
        const val JSON_LOCALE = "locale"
        const val JSON_TIME_ZONE = "timeZone"
        const val JSON_TIME_OFFSET = "timeOffset"
        const val JSON_OPERATOR = "operator"
        const val JSON_OS_NAME = "osName"
        const val JSON_OS_VERSION = "osVersion"
        const val JSON_DEVICE_BRAND = "deviceBrand"
        const val JSON_DEVICE_MODEL = "deviceModel"
        const val JSON_DEVICE_TYPE = "deviceType"
        const val JSON_PLATFORM = "platform"
        const val JSON_PRODUCT_VERSION = "productVersion"
        const val JSON_PRODUCT_NAME = "productName"
        const val JSON_VERSION = "version"
        const val JSON_APP_VERSION = "appVersion"
    }
}
