/*
 * Runs as a scheduled job that, when network events and the Wi-Fi filter are enabled and an update
 * interval above zero is set, records the current Wi-Fi name and supplicant state through
 * WifiUtils.setWifiRequest and then arms an alarm for the next pulse. On Android 12 (S) and later
 * the reading comes from a network callback kept in the companion object, so it keeps reporting
 * Wi-Fi capability changes after the job has ended. Earlier versions read
 * WifiManager.connectionInfo once per run. The alarm targets WifiWakeLockReceiver after the
 * configured number of minutes.
 */
package com.oblazo.android.push.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import com.oblazo.android.commons.utils.IntentUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.push.receivers.WifiWakeLockReceiver
import com.oblazo.android.push.utils.PushPreferenceUtils
import com.oblazo.android.push.utils.WifiUtils

const val UNKNOWNSSID = "<unknown ssid>"
const val TAG = "WifiStatusService"
const val ACTION_WIFI_STATUS = "action.WIFI_STATUS"

class WifiStatusService : JobService() {

    private var wifiManager: WifiManager? = null

    /**
     * Establish the job service to be executed.
     *
     * @param params data from wif objetct.
     * @return boolean had executed data job.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        val context: Context = applicationContext
        // All three settings must hold. Otherwise nothing is read and this run sets no alarm.
        if (PushPreferenceUtils.getNetworkEventsEnabled(context) && PushPreferenceUtils.getWifiFilterEnabled(context) && PushPreferenceUtils.getNetworkUpdateMinutes(context) > 0) {
            try {
                // On these versions the callback asks for location info, because without
                // FLAG_INCLUDE_LOCATION_INFO the platform leaves the SSID out of transportInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
                    val connectivityManager = context.getSystemService(
                        ConnectivityManager::class.java
                    )
                    // One callback stays registered: the one from an earlier job start is replaced.
                    networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
                    connectivityManager?.registerNetworkCallback(
                        request,
                        object : ConnectivityManager.NetworkCallback(
                            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
                        ) {
                            // The system calls this for each capability change of a Wi-Fi network
                            // that matches the request, possibly long after onStartJob has
                            // returned; it uses the captured application context.
                            override fun onCapabilitiesChanged(
                                network: Network,
                                networkCapabilities: NetworkCapabilities
                            ) {
                                try {
                                    super.onCapabilitiesChanged(network, networkCapabilities)
                                    // If transportInfo is null or not a WifiInfo, the cast throws
                                    // and the catch below prints the stack trace, so only that
                                    // update is skipped.
                                    val wifiInfo = networkCapabilities.transportInfo as WifiInfo
                                    var ssid: String? = wifiInfo.ssid
                                    if(ssid != null) {
                                        // WifiInfo.ssid wraps the name in double quotes, so a
                                        // reported "Home" (quotes included) is stored as Home.
                                        ssid = ssid.replace("\"", "")
                                        WifiUtils.setWifiRequest(
                                            context,
                                            ssid,
                                            wifiInfo.supplicantState
                                        )
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }.also { networkCallback = it })
                    // The alarm is set right after registration, without waiting for the first
                    // callback.
                    registerWifiAlarmService(context)
                } else {
                    val manager =
                        context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wifiManager = manager
                    // A null SSID skips storing the Wi-Fi state but still lets the alarm below be
                    // set.
                    if (manager.connectionInfo.ssid != null) {
                        val filteredWifiName =
                            manager.connectionInfo.ssid.replace("\"", "")
                        val wifiState: SupplicantState = manager.connectionInfo.supplicantState
                        WifiUtils.setWifiRequest(context, filteredWifiName, wifiState)
                    }
                    registerWifiAlarmService(context)
                }
            } catch (e: Exception) {
                // Any exception thrown before registerWifiAlarmService, such as a failed cast of
                // the system service, leaves this run without an alarm.
                e.printStackTrace()
            }
        }
        // The work is done by now (the network callback outlives the job), so the job ends here.
        return false
    }

    /**
     * Called when the job is stopped.
     *
     * @param params data from wif objetct.
     * @return true so the job is rescheduled.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }

    /**
     * Static across job runs: each onStartJob may run in a new service instance, and the stored
     * callback is what lets a later run unregister the earlier one.
     */
    private companion object {
        var networkCallback: ConnectivityManager.NetworkCallback? = null
    }

    /**
     * Establish the parameters of the alarm set manager to how many milliseconds is configured to give the pulse to the network.
     *
     * @param context The Context in which getApplicationContext() is helping.
     */
    private fun registerWifiAlarmService(context: Context) {
        val log = Log(TAG, context)
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, WifiWakeLockReceiver::class.java)
        i.action = WifiWakeLockReceiver.ACTION_NETWORK_ALARM
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every run, so
        // alarm.set replaces the pending alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            i,
            IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )
        try {
            log.d("WiFi Status Service->registerWifiAlarmService")
            // The value is read again here, and onStartJob calls this only after checking that it
            // is above zero. With 15 minutes the trigger is now + 15 * 60 * 1000 = 900000 ms.
            val updatePulseTime = PushPreferenceUtils.getNetworkUpdateMinutes(context)
            // RTC_WAKEUP counts wall-clock time and wakes the device. set() is inexact on current
            // Android versions, so delivery may come later than the computed time.
            alarm.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + updatePulseTime * 60 * 1000,
                pendingIntent
            )
        } catch (e: NullPointerException) {
            // Only a NullPointerException is caught here; other exceptions go back to the catch in
            // onStartJob.
            log.e(e.toString())
        }
    }
}
