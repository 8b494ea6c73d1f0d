/*
 * Reads the application configuration JSON into fields and persists settings through
 * CorePreferenceUtils as a side effect of construction. The whole JSON is stored first. Content
 * availability, the maintenance window and the network settings are then also stored one by one,
 * while the location values are kept in memory only. The next service sync time is derived from
 * the current time and stored only when the config did not come from cache.
 */
package com.oblazo.android.commons.models

import android.content.Context
import android.util.Log
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.DateUtils
import org.json.JSONObject
import java.util.Date

/**
 * A null applicationJson leaves every field at its default and stores nothing.
 */
open class CoreApplication(private val context: Context, applicationJson: JSONObject?, fromCache: Boolean) {

    companion object {
        const val JSON_CONTENT_AVAILABLE = "contentAvailable"
        const val JSON_LOCATION_ACCURACY = "locationAccuracy"
        const val JSON_LOCATION_DISTANCE = "locationDistance"
        const val JSON_LOCATION_ENABLED = "locationEnabled"
        const val JSON_LOCATION_UPDATE_MINUTES = "locationUpdateMinutes"
        const val JSON_SERVICE_SYNC_TIME = "serviceSyncTime"
        const val JSON_MAINTENANCE_WINDOW = "maintenanceWindow"
        const val JSON_MAINTENANCE_WINDOW_START = "start"
        const val JSON_MAINTENANCE_WINDOW_END = "end"

        //Network
        const val JSON_NETWORK_EVENTS_ENABLED = "networkEventsEnabled"
        const val JSON_NETWORK_UPDATE_MINUTES = "networkUpdateMinutes"
    }

    /**
     * Any key missing from the JSON leaves its default here: false for flags, 0 for numbers and
     * empty strings for the window bounds.
     */
    var locationEnabled: Boolean = false
    var contentAvailable: Boolean = false
    var locationAccuracy: Int = 0
    var locationDistance: Int = 0
    var locationUpdateMinutes: Int = 0
    var serviceSyncTime: Int = 0
    var maintenanceWindowStart: String = ""
    var maintenanceWindowEnd: String = ""
    var networkEventsEnabled: Boolean = false
    var networkUpdateMinutes: Int = 0

    init {
        applicationJson?.let {
            // Saved before any field is parsed, so the raw config stays stored even if a later
            // getBoolean, getInt or getJSONObject throws out of the constructor.
            CorePreferenceUtils.setConfigV2(context, applicationJson.toString())
            if (applicationJson.has(JSON_CONTENT_AVAILABLE)) {
                contentAvailable = applicationJson.getBoolean(JSON_CONTENT_AVAILABLE)
                CorePreferenceUtils.setConfigV2ContentAvailable(context, applicationJson.getBoolean(JSON_CONTENT_AVAILABLE))
            }
            if (applicationJson.has(JSON_LOCATION_ACCURACY)) {
                locationAccuracy = applicationJson.getInt(JSON_LOCATION_ACCURACY)
            }
            if (applicationJson.has(JSON_LOCATION_DISTANCE)) {
                locationDistance = applicationJson.getInt(JSON_LOCATION_DISTANCE)
            }
            if (applicationJson.has(JSON_LOCATION_ENABLED)) {
                locationEnabled = applicationJson.getBoolean(JSON_LOCATION_ENABLED)
            }
            if (applicationJson.has(JSON_LOCATION_UPDATE_MINUTES)) {
                locationUpdateMinutes = applicationJson.getInt(JSON_LOCATION_UPDATE_MINUTES)
            }
            // Computed on both branches, but only used when the config is not from cache.
            val serviceSyncTimeDate: Date
            if (applicationJson.has(JSON_SERVICE_SYNC_TIME)) {
                serviceSyncTime = applicationJson.getInt(JSON_SERVICE_SYNC_TIME)
                // serviceSyncTime is in hours: 2 gives now plus 7,200,000 ms. The product is
                // computed in Long, so long intervals don't overflow.
                serviceSyncTimeDate = Date(System.currentTimeMillis() + serviceSyncTime.toLong() * 60 * 60 * 1000)
            } else {
                // Without a configured sync time, sync again in one hour
                serviceSyncTimeDate = Date(DateUtils.dateNow.time + (60 * 60 * 1000).toLong())
            }
            // When fromCache is true, this code leaves the stored sync time unchanged, so
            // reloading a cached config does not move the next sync.
            if (!fromCache) {
                val strDate = DateUtils.getDateString(serviceSyncTimeDate)
                Log.d("[IND]", "ServiceSyncTime defined on $strDate")
                CorePreferenceUtils.setConfigV2ServiceSyncTime(context, strDate)
            }

            // Once the window object is present, both start and end are required, and a missing
            // key throws JSONException. Each bound is stored as its raw string.
            if (applicationJson.has(JSON_MAINTENANCE_WINDOW)) {
                val maintenanceWindow = applicationJson.getJSONObject(JSON_MAINTENANCE_WINDOW)
                this.maintenanceWindowStart = maintenanceWindow.getString(JSON_MAINTENANCE_WINDOW_START)
                CorePreferenceUtils.setMaintenanceStart(context, maintenanceWindowStart)
                this.maintenanceWindowEnd = maintenanceWindow.getString(JSON_MAINTENANCE_WINDOW_END)
                CorePreferenceUtils.setMaintenanceEnd(context, maintenanceWindowEnd)
            }

            // The network settings are written only when their keys appear. An absent key leaves
            // the stored value unchanged by this code.
            if (applicationJson.has(JSON_NETWORK_EVENTS_ENABLED)) {
                this.networkEventsEnabled = applicationJson.getBoolean(JSON_NETWORK_EVENTS_ENABLED)
                CorePreferenceUtils.setNetworkEventsEnabled(context, networkEventsEnabled)
            }
            if (applicationJson.has(JSON_NETWORK_UPDATE_MINUTES)) {
                this.networkUpdateMinutes = applicationJson.getInt(JSON_NETWORK_UPDATE_MINUTES)
                CorePreferenceUtils.setNetworkUpdateMinutes(context, networkUpdateMinutes)
            }
        }
    }
}
