/*
 * Defines a mutable configuration base whose public fields start at fixed defaults, while each
 * subclass supplies updateConfiguration to refresh them using a Context.
 */
package com.oblazo.android.commons

import android.content.Context

import com.oblazo.android.commons.models.LogLevel

abstract class CoreConfiguration {
    var appKey: String? = null
    var autoRequestPermissionLocation: Boolean = false
    var autoRequestPermissionTelephony: Boolean = false
    var avoidCypher: Boolean = false
    var defaultActivity: String? = null
    var enabled: Int = 0
    var locationAccuracy: Int = 0
    var locationDistance: Int = 0
    var locationEnabled: Boolean = false
    var locationUpdateMinutes: Int = 0
    var productName: String? = null
    var productVersion: String? = null
    var serviceSyncTime: Int = 1
    /**
     * The maintenance window is kept as two time strings, defaulting to 01:00 through 05:00.
     */
    var maintenanceStart: String = "01:00"
    var maintenanceEnd: String = "05:00"
    var logLevel: LogLevel = LogLevel.DEBUG
    /**
     * Defaults to the v1 device API endpoint constant.
     */
    var urlDeviceApi: String = Constants.DEVICE_API

    abstract fun updateConfiguration(context: Context)
}
