/*
 * Schedules the SDK's background work and fetches the push token. registerServices asks for or
 * uses the location permission, then sets the nightly NightService alarm, the one-shot network
 * pulse alarm and the midnight log rotation alarm, each as a PendingIntent with
 * FLAG_UPDATE_CURRENT. Calling it again updates those alarms rather than adding more. getPushToken
 * asks Firebase Messaging for a token, and registerPushToken sends a token to the platform.
 */
package com.oblazo.android.push.utils

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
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
import com.oblazo.android.commons.utils.IntentUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.push.Configuration
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.DeviceRequest
import com.oblazo.android.push.callbacks.PushTokenCallback
import com.oblazo.android.push.models.PushErrorCode
import com.oblazo.android.push.receivers.LocationReceiver
import com.oblazo.android.push.receivers.WifiWakeLockReceiver
import com.oblazo.android.push.services.NightService
import com.oblazo.android.push.services.StatisticService

import java.util.Calendar
import java.util.Date
import kotlin.random.Random

object ServiceUtils {
    private const val TAG = "[IND]ServiceUtils"

    /**
     * This is the request code for the log rotation alarm; the network pulse uses 0 with a
     * different action.
     */
    private const val LOG_ROTATION_REQUEST = 50031
    private const val DAY_MINUTES = 24 * 60
    /**
     * One minute in milliseconds. It is a Long so that minutes * MINUTE is computed in Long.
     */
    private const val MINUTE = (60 * 1000).toLong()

    /**
     * Check if the Google Services is enabled.
     */
    @JvmStatic
    fun isGoogleServicesEnabled(context: Context?): Boolean {
        // A null context, or an exception during the Play services lookup, gives false.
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
        // If the click intent has no extras, the service is started with none.
        intent.extras?.let { serviceIntent.putExtras(it) }
        context.startService(serviceIntent)
    }

    /**
     * Location updates go to LocationReceiver when the configuration has location on and fine
     * location is granted; an activity asks for the permission when the configuration says so.
     * Then the nightly sync in the maintenance window, the network pulse when network events are
     * on, and the daily log rotation.
     */
    @JvmStatic
    fun registerServices(context: Context, activity: Activity?, configuration: Configuration) {
        // Without the permission and with no activity, location is skipped silently, but the other
        // services are still registered.
        if (configuration.isLocationEnabled) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                registerLocationService(context)
            } else if (activity != null && configuration.autoRequestPermissionLocation) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.REQUEST_PERMISSION_CODE)
            }
        }
        registerNightService(context)
        // A setting of 0 or fewer minutes means no network pulse is scheduled.
        if (PushPreferenceUtils.getNetworkEventsEnabled(context) && PushPreferenceUtils.getNetworkUpdateMinutes(context) > 0) {
            registerNetworkService(context)
        }
        registerLogRotation(context)
    }

    /**
     * NightService once a day, at a random minute of the maintenance window ("HH:mm" to "HH:mm",
     * which may pass midnight).
     */
    @JvmStatic
    fun registerNightService(context: Context) {
        // These are the default window bounds used when the core holds no maintenance times.
        val start = minutesOfDay(CorePreferenceUtils.getMaintenanceStart(context) ?: "01:00")
        val end = minutesOfDay(CorePreferenceUtils.getMaintenanceEnd(context) ?: "05:00")
        // For example, 22:30 to 02:00 gives start 1350, end 120 and (120-1350+1440)%1440 = 210
        // minutes. Equal bounds give 0, which is raised to 1 so that Random.nextInt gets a
        // positive bound and the alarm falls on start.
        val window = ((end - start + DAY_MINUTES) % DAY_MINUTES).coerceAtLeast(1)
        val intent = Intent(context, NightService::class.java)
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, Constants.SERVICE_NIGHT_CODE, intent, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            PendingIntent.getService(context, Constants.SERVICE_NIGHT_CODE, intent, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // The sum can pass 1440, and nextTime wraps it. For example, 1350 + 200 = 1550 gives hour
        // 25 % 24 = 1 and minute 50, so 01:50.
        val time = nextTime(start + Random.nextInt(window))
        // The alarm repeats daily and inexactly; reusing SERVICE_NIGHT_CODE replaces any earlier
        // night alarm.
        alarmManager(context).setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent)
        Log(TAG, context).d("NightService registered at " + Date(time)).writeLog()
    }

    /**
     * The network pulse: WifiWakeLockReceiver schedules WifiStatusService, which sets the next one.
     */
    @JvmStatic
    fun registerNetworkService(context: Context) {
        val intent = Intent(context, WifiWakeLockReceiver::class.java)
        intent.action = WifiWakeLockReceiver.ACTION_NETWORK_ALARM
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
        // This alarm is a single shot. For example, 15 minutes fires at now + 900000 ms.
        alarmManager(context).set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + PushPreferenceUtils.getNetworkUpdateMinutes(context) * MINUTE, pendingIntent)
    }

    /**
     * The log file rotation (FileUtils.logRotation through WifiWakeLockReceiver), every midnight.
     */
    @JvmStatic
    fun registerLogRotation(context: Context) {
        val intent = Intent(context, WifiWakeLockReceiver::class.java)
        intent.action = WifiWakeLockReceiver.ACTION_ALARM
        val pendingIntent = PendingIntent.getBroadcast(context, LOG_ROTATION_REQUEST, intent, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
        // nextTime(0) is the next local midnight. RTC does not wake the device, so the alarm fires
        // when the device is next awake.
        alarmManager(context).setInexactRepeating(AlarmManager.RTC, nextTime(0), AlarmManager.INTERVAL_DAY, pendingIntent)
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * The input is "HH:mm"; missing minutes count as 0 and the result wraps modulo a day, so
     * "24:00" gives 0. Each part must parse as an Int.
     */
    private fun minutesOfDay(time: String): Int {
        val parts = time.split(":")
        return (parts[0].trim().toInt() * 60 + parts.getOrElse(1) { "0" }.trim().toInt()) % DAY_MINUTES
    }

    /**
     * The next moment, from now, at that minute of the day.
     */
    private fun nextTime(minuteOfDay: Int): Long {
        // The calendar works in the default time zone, so the target is a local wall-clock time.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60 % 24)
        calendar.set(Calendar.MINUTE, minuteOfDay % 60)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // A target equal to now counts as past, so the result is always later than now.
        if (calendar.timeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return calendar.timeInMillis
    }

    @JvmStatic
    fun registerLocationService(context: Context) {
        // The stored value is in minutes; here it becomes milliseconds for the interval, fastest
        // interval and batching wait.
        val minutes = CorePreferenceUtils.getLocationUpdateMinutes(context) * MINUTE
        val locationRequest = LocationRequest()
        locationRequest.interval = minutes
        locationRequest.fastestInterval = minutes
        locationRequest.maxWaitTime = minutes
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val intent = Intent(context, LocationReceiver::class.java)
        intent.action = LocationReceiver.ACTION_LOCATION_UPDATE
        // From Android S on, a PendingIntent must state its mutability; it is mutable here so the
        // fused provider can add location results to the broadcast.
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
        // Only the token is set on the device request; DeviceRequest fills the rest from context
        // and status.
        request.device.setPushToken(token)
        Client.putDevice(request, status, null)
    }

    /**
     * Asks Firebase Messaging for the current token.
     */
    @JvmStatic
    fun getPushToken(context: Context, callback: PushTokenCallback) {
        try {
            // The token arrives asynchronously; the callback runs later from the task listener,
            // not before this method returns.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    callback.onSuccess(task.result)
                } else {
                    // A failed task and a successful task with a null result both report
                    // PUSH_FCM_REGISTRATION.
                    callback.onError(PushErrorUtils.showError(PushErrorCode.PUSH_FCM_REGISTRATION, task.exception?.localizedMessage))
                }
            }
        } catch (e: Exception) {
            Log(TAG, context).e(e.localizedMessage).writeLog()
            // Only a failure thrown while getting the Firebase instance or the token task reports
            // PUSH_FCM_GET_INSTANCE.
            callback.onError(PushErrorUtils.showError(PushErrorCode.PUSH_FCM_GET_INSTANCE, e.localizedMessage))
        }
    }
}
