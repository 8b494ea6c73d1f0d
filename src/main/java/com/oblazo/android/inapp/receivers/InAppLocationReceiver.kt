/*
 * Handles location-update broadcasts only when a validated app key and a stored device id are both
 * present. If Harmony is enabled, the intent is passed by reflection to an optional HMS helper.
 * Otherwise the fused location result is compared with the coordinates stored in preferences. The
 * comparison only chooses which message is logged, because the new coordinates are always stored
 * afterwards.
 */
package com.oblazo.android.inapp.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location

import com.google.android.gms.location.LocationResult
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.Utils

import java.lang.reflect.InvocationTargetException

class InAppLocationReceiver : BroadcastReceiver() {
    companion object {
        /**TAG*/
        private const val TAG = "InAppLocationReceiver"
        /**Location Action*/
        const val ACTION_LOCATION_UPDATE = "InAppLocationReceiver.Action.LOCATION_UPDATE"
    }

    override fun onReceive(ctx: Context, intent: Intent?) {
        val log = Log(TAG,ctx)
        // A null intent ends handling before any preference is read.
        if (intent == null) return
        if (CoreValidations.isValidated(CorePreferenceUtils.getAppKey(ctx)) && CorePreferenceUtils.getDeviceId(ctx) != null) {
            if (ACTION_LOCATION_UPDATE != intent.action) return
            if(CorePreferenceUtils.getHarmonyEnabled(ctx)){
                try {
                    // The helper is looked up by class name, and a null result is logged as an
                    // incomplete HMS setup.
                    val hmsServiceUtils = Utils.isImplementedClass("com.oblazo.android.hms.utils.HMSServiceUtils")
                    if(hmsServiceUtils != null){
                        // The method must take Context, Intent and a primitive boolean, since
                        // Boolean::class.java resolves to the primitive type.
                        val method = hmsServiceUtils.getDeclaredMethod("locationHarmony", Context::class.java, Intent::class.java, Boolean::class.java)
                        method.invoke(hmsServiceUtils, ctx, intent, true)
                    }else{
                        log.e("HMS is not implemented correctly: hmsServiceUtils is not found").writeLog()
                    }


                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } else{
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    val defaultDistance = 100
                    val euclideanDistance =
                        if (CorePreferenceUtils.getLocationDistance(ctx) != 0) {
                            CorePreferenceUtils.getLocationDistance(ctx)
                        } else {
                            defaultDistance
                        }

                    // Rebuilds the previous fix from stored float coordinates, so the comparison
                    // works at float precision.
                    val lastLocation = Location("")
                    lastLocation.latitude = CorePreferenceUtils.getLocationLatitude(ctx).toDouble()
                    lastLocation.longitude = CorePreferenceUtils.getLocationLongitude(ctx).toDouble()
                    val newLocation = result.lastLocation
                    newLocation?.let {
                        // distanceTo returns metres.
                        if (it.distanceTo(lastLocation) >= euclideanDistance) {
                            log.d("Latitude: " + it.latitude + " Longitude: " + it.longitude).writeLog()
                        } else {
                            log.d("Location change is not significant").writeLog()
                        }
                        // The stored location is updated on every result
                        CorePreferenceUtils.setLocationLatitude(ctx, it.latitude.toFloat())
                        CorePreferenceUtils.setLocationLongitude(ctx, it.longitude.toFloat())
                    }
                }
            }
        }
    }
}
