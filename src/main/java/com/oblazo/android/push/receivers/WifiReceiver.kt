package com.oblazo.android.push.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager

/**
 * Log tag for the receivers package; the services package declares its own top-level TAG.
 */
const val TAG = "WifiReceiver"

/**
 * Class that extends from BroadcastReceiver implement the method onReceive.
 *
 * Handle the finished Wi-fi scans.
 */
class WifiReceiver : BroadcastReceiver() {

    private var wifiManager: WifiManager? = null

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     * Throws a NullPointerException when the Wi-fi service can not be obtained.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // The cast is non-null, so a null context or a missing Wi-Fi service throws here instead
        // of leaving wifiManager null.
        wifiManager = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val success = intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
        // A missing intent or a missing extra both count as a failed scan, because the extra
        // defaults to false.
        if (intent != null && success == true) {
            scanSuccess()
        } else {
            // scan failure handling
            scanFailure()
        }
    }

    /**
     * Handle scan success result.
     */
    private fun scanSuccess() {
        // The scan results are read but not kept; on failure this still returns the last
        // successful scan.
        wifiManager?.scanResults
    }

    /**
     * Handle scan failure result.
     */
    private fun scanFailure() {
        wifiManager?.scanResults
    }
}
