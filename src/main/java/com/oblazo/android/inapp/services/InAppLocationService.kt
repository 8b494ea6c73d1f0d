/*
 * Handles queued background work, applying a thresholded check to location-update intents. The
 * result is compared with the stored coordinates, using the preference distance or 100 when that
 * distance is zero. Coordinates are saved only when the move reaches the threshold, so small moves
 * are each measured from the same fixed anchor. Any exception is printed and swallowed.
 */
package com.oblazo.android.inapp.services

import android.content.Intent
import android.location.Location

import androidx.core.app.JobIntentService

import com.google.android.gms.location.LocationResult
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.Log

/**
 * oblazo LocationService class.
 *
 */
class InAppLocationService : JobIntentService() {
    companion object{
        /**TAG*/
        private const val TAG = "LocationService"
        /**Location Action*/
        const val ACTION_LOCATION_UPDATE = "LocationService.Action.LOCATION_UPDATE"
    }


    override fun onHandleWork(intent: Intent) {
        try {
            val log = Log(TAG,applicationContext)
            // Intents with any other action go straight to the final preference read.
            if (ACTION_LOCATION_UPDATE == intent.action) {
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    val defaultDistance = 100
                    val euclideanDistance =
                        if (CorePreferenceUtils.getLocationDistance(applicationContext) != 0) {
                            CorePreferenceUtils.getLocationDistance(applicationContext)
                        } else {
                            defaultDistance
                        }
                    val lastLocation = Location("")
                    lastLocation.latitude = CorePreferenceUtils.getLocationLatitude(applicationContext).toDouble()
                    lastLocation.longitude = CorePreferenceUtils.getLocationLongitude(applicationContext).toDouble()
                    val newLocation = result.lastLocation
                    if (newLocation != null) {
                        // The anchor moves only on a significant change. For example, with a 100 m
                        // threshold, 30 m steps in one direction are all measured from the first
                        // point, and the fourth step crosses the threshold.
                        if (newLocation.distanceTo(lastLocation) >= euclideanDistance) {
                            log.d("Latitude: " + newLocation.latitude + " Longitude: " + newLocation.longitude).writeLog()
                            CorePreferenceUtils.setLocationLatitude(applicationContext, newLocation.latitude.toFloat())
                            CorePreferenceUtils.setLocationLongitude(applicationContext, newLocation.longitude.toFloat())
                        } else {
                            log.d("Location change is not significant")
                        }
                    }
                }
            }
            CorePreferenceUtils.getLocationEnabled(applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
