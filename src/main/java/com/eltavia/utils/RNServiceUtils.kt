package com.eltavia.utils

import android.Manifest
import android.os.Build
import androidx.core.app.ActivityCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.oblazo.android.commons.Constants

/**
 * Asks for the permissions init could not ask for, since it was given the React context rather
 * than an activity.
 */
object RNServiceUtils {

    /**
     * Asks through the current activity; with none attached nothing is asked. The result comes
     * back through EltaViaModule.onRequestPermissionsResult.
     */
    fun requestForPermissions(context: ReactApplicationContext, requestLocation: Boolean) {
        // With no activity nothing is asked, so no result comes back through
        // onRequestPermissionsResult.
        val activity = context.currentActivity ?: return
        val permissions = ArrayList<String>()
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (requestLocation) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Below API 33 without location the list is empty and nothing is asked.
        if (permissions.isNotEmpty()) {
            // The request code tells a request that includes location from a push-only one.
            val requestCode = if (requestLocation) Constants.REQUEST_PERMISSION_CODE else Constants.REQUEST_PUSH_PERMISSION_CODE
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
        }
    }
}
