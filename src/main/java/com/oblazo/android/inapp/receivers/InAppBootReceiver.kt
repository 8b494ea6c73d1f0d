/*
 * After a broadcast, registers the in-app services again with a configuration whose location flag
 * is read from stored preferences.
 */
package com.oblazo.android.inapp.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inapp.InAppConfiguration
import com.oblazo.android.inapp.Utils.ServiceUtils

/**
 * oblazo BootReceiver class.
 */
class InAppBootReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            // A null context skips registration, and no services are registered.
            ServiceUtils.registerServices(it, InAppConfiguration().apply { locationEnabled = CorePreferenceUtils.getLocationEnabled(it) })
        }
    }

}
