/*
 * Starts in-app background work: it forwards statistic extras from an incoming intent to
 * StatisticInAppService, and it registers periodic location updates delivered as broadcasts to
 * InAppLocationReceiver. Location goes through the fused location provider, or, when Google
 * services are absent and Harmony is enabled, through a class found by name and called by
 * reflection. registerServices is the entry point: it does nothing unless location is enabled in
 * the configuration, registers updates once fine location is granted, and otherwise, from an
 * Activity, asks for the configured permissions.
 */
package com.oblazo.android.inapp.Utils

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.Utils
import com.oblazo.android.inapp.InAppConfiguration
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.receivers.InAppLocationReceiver
import com.oblazo.android.inapp.services.StatisticInAppService

import java.lang.reflect.InvocationTargetException

object ServiceUtils {
    /*
    * TAG class
    */
    private const val TAG = "[IND]InAppServiceUtils"

    /**
     * Request code for the permission dialog; the Activity's permission result callback receives
     * it back.
     */
    private const val LOCATION_PERMISSION_REQUEST = 50001
    /**
     * Fixed request code: with the same code, action and receiver, FLAG_UPDATE_CURRENT makes a
     * repeated registration update the existing PendingIntent instead of adding another.
     */
    private const val LOCATION_REQUEST = 50012
    /**
     * 60,000 ms, used to turn the stored minutes into milliseconds, e.g. 15 minutes gives 900,000
     * ms.
     */
    private const val MINUTE = (60 * 1000).toLong()

    /**
     * Check if the Google Services is enabled.
     *
     * @param context Context.
     * @return true if the Google Services is enabled, false if not and in other case.
     */
    fun isGoogleServicesEnabled(context: Context?): Boolean {
        // A null context or any exception from the availability check both give false.
        try {
            if (context != null) {
                val googleAPI = GoogleApiAvailability.getInstance()
                val result = googleAPI.isGooglePlayServicesAvailable(context)
                return result == ConnectionResult.SUCCESS
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Start the statistics service with the In App extras of the given intent
     *
     * @param context Context.
     * @param intent Intent with the statistic extras.
     */
    fun registerInAppStatistics(context: Context, intent: Intent) {
        val serviceIntent = Intent(
            context,
            StatisticInAppService::class.java
        )
        // A missing id or version extra is forwarded as 0.
        serviceIntent.putExtra(
            StatisticInAppService.EXTRA_INAPP_ID,  intent.getIntExtra(
                StatisticInAppService.EXTRA_INAPP_ID,
                0
            )
        )
        // The action is copied only when present, so the service gets no EXTRA_ACTION key
        // otherwise.
        if (intent.hasExtra(StatisticInAppService.EXTRA_ACTION)) {
            serviceIntent.putExtra(
                StatisticInAppService.EXTRA_ACTION,
                intent.getStringExtra(StatisticInAppService.EXTRA_ACTION)
            )
        }
        serviceIntent.putExtra(
            StatisticInAppService.EXTRA_INAPP_VERSION,
            intent.getIntExtra(
                StatisticInAppService.EXTRA_INAPP_VERSION,
                0
            )
        )
        serviceIntent.putExtra(
            InApp.EXTRA_INAPP,  intent.getStringExtra(
                InApp.EXTRA_INAPP
            )
        )
        context.startService(serviceIntent)
    }

    fun registerLocationService(context: Context?) {
        val log = Log(TAG, context)
        // context must not be null: the !! throws before any later null check is reached.
        val locationUpdateMinutes =
            CorePreferenceUtils.getLocationUpdateMinutes(context!!) *
                    MINUTE
        //Use of harmony when google services are not present and harmony services are enabled
        if (isGoogleServicesEnabled(context) ||
            !CorePreferenceUtils.getHarmonyEnabled(context!!)
        ) {
            // Reached when Google services are available, or when Harmony is disabled; the else
            // branch runs only with no Google services and Harmony enabled.
            var fusedLocationClient: FusedLocationProviderClient? = null
            if (context != null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            }
            // Interval, fastest interval and max wait share one value, so updates are not batched
            // and not delivered faster than that period.
            val locationRequest = LocationRequest()
            locationRequest.interval = locationUpdateMinutes
            locationRequest.fastestInterval = locationUpdateMinutes
            locationRequest.maxWaitTime = locationUpdateMinutes
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val intent = Intent(context, InAppLocationReceiver::class.java)
            intent.action = InAppLocationReceiver.ACTION_LOCATION_UPDATE
            // From Android 12 a mutability flag is required; FLAG_MUTABLE lets the provider add
            // the location result to the broadcast intent.
            val flag: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                LOCATION_REQUEST,
                intent,
                flag
            )
            // Updates arrive as broadcasts through the PendingIntent, so no callback object has to
            // stay alive.
            fusedLocationClient?.requestLocationUpdates(locationRequest, pendingIntent)
        } else {
            try {
                // Found by name at runtime, so this code compiles without the Harmony module; a
                // null result is only logged.
                val hmsServiceUtils = Utils.isImplementedClass("com.oblazo.android.hms.utils.HMSServiceUtils")
                hmsServiceUtils?.let {
                    val startHarmonyService = it.getDeclaredMethod("registerLocationHarmonyService", Context::class.java)
                    startHarmonyService.invoke(it, context)
                } ?: run {
                    log.e("HMS is not implemented correctly: hmsServiceUtils is not found").writeLog()
                }
            } catch (ex: NoSuchMethodException) {
                ex.printStackTrace()
            } catch (ex: InvocationTargetException) {
                ex.printStackTrace()
            } catch (ex: IllegalAccessException) {
                ex.printStackTrace()
            }
        }
        // Runs after either branch, e.g. 900,000 / 60,000 logs "15 minutes".
        log.d("LocationService registered to " + locationUpdateMinutes / MINUTE + " minutes").writeLog()
    }


    fun registerServices(context: Context, configuration: InAppConfiguration) {
        if (configuration.locationEnabled) {
            when {
                // The when has no else: without the permission and with a non-Activity context,
                // nothing is registered or requested.
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED -> {
                    registerLocationService(context)
                }
                context is Activity -> {
                    val permissions = ArrayList<String>()
                    if (configuration.autoRequestPermissionLocation) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                    if (configuration.autoRequestPermissionTelephony) {
                        permissions.add(Manifest.permission.CALL_PHONE)
                    }
                    // The request, which may include CALL_PHONE, is only made when at least one
                    // auto-request flag is set.
                    if (permissions.size > 0) {
                        ActivityCompat.requestPermissions(
                            context,
                            permissions.toTypedArray(),
                            LOCATION_PERMISSION_REQUEST
                        )
                    }
                }
            }
        }
    }

}
