package com.oblazo.android.push.utils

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
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.messaging.FirebaseMessaging
import com.oblazo.android.commons.Constants
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.push.Configuration
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.DeviceRequest
import com.oblazo.android.push.callbacks.PushTokenCallback
import com.oblazo.android.push.models.PushErrorCode
import com.oblazo.android.push.receivers.LocationReceiver
import com.oblazo.android.push.services.StatisticService

object ServiceUtils {
    private const val TAG = "[IND]ServiceUtils"

    private const val MINUTE = (60 * 1000).toLong()

    /**
     * Check if the Google Services is enabled.
     */
    @JvmStatic
    fun isGoogleServicesEnabled(context: Context?): Boolean {
        try {
            if (context != null) {
                return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Hands the statistic extras of a notification click to StatisticService.
     */
    @JvmStatic
    fun registerStatistics(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, StatisticService::class.java)
        intent.extras?.let { serviceIntent.putExtras(it) }
        context.startService(serviceIntent)
    }

    /**
     * Location updates go to LocationReceiver when the configuration has location on and fine
     * location is granted; an activity asks for the permission when the configuration says so.
     */
    @JvmStatic
    fun registerServices(context: Context, activity: Activity?, configuration: Configuration) {
        if (!configuration.isLocationEnabled) {
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            registerLocationService(context)
        } else if (activity != null && configuration.autoRequestPermissionLocation) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.REQUEST_PERMISSION_CODE)
        }
    }

    @JvmStatic
    fun registerLocationService(context: Context) {
        val minutes = CorePreferenceUtils.getLocationUpdateMinutes(context) * MINUTE
        val locationRequest = LocationRequest()
        locationRequest.interval = minutes
        locationRequest.fastestInterval = minutes
        locationRequest.maxWaitTime = minutes
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val intent = Intent(context, LocationReceiver::class.java)
        intent.action = LocationReceiver.ACTION_LOCATION_UPDATE
        val pendingIntent = PendingIntent.getBroadcast(context, Constants.SERVICE_LOCATION_CODE, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, pendingIntent)
        Log(TAG, context).d("LocationService registered to " + minutes / MINUTE + " minutes").writeLog()
    }

    /**
     * Sends the device with the new push token (PUT /device).
     */
    @JvmStatic
    fun registerPushToken(context: Context, token: String?, status: Int) {
        val request = DeviceRequest(context, status)
        request.device.setPushToken(token)
        Client.putDevice(request, status, null)
    }

    /**
     * Asks Firebase Messaging for the current token.
     */
    @JvmStatic
    fun getPushToken(context: Context, callback: PushTokenCallback) {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    callback.onSuccess(task.result)
                } else {
                    callback.onError(PushErrorUtils.showError(PushErrorCode.PUSH_FCM_REGISTRATION, task.exception?.localizedMessage))
                }
            }
        } catch (e: Exception) {
            Log(TAG, context).e(e.localizedMessage).writeLog()
            callback.onError(PushErrorUtils.showError(PushErrorCode.PUSH_FCM_GET_INSTANCE, e.localizedMessage))
        }
    }
}
