package com.oblazo.android.push.utils

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.EventRequest
import com.oblazo.android.push.models.DeviceStatus
import com.oblazo.android.push.models.Push

object PushServiceUtils {

    /**
     * An explicit status (enable or disable) is stored as the device's enabled state and sent; the
     * default status leaves the state as it is.
     */
    fun getPushDeviceStatus(context: Context, deviceEnabled: Boolean, status: Int): Int {
        // Only STATUS_ENABLE stores true; any other explicit status stores false.
        if (status != DeviceStatus.STATUS_DEFAULT) {
            PushPreferenceUtils.setDeviceEnabled(context, status == DeviceStatus.STATUS_ENABLE)
        }
        return status
    }

    /**
     * A push is secure when it came with secured data and secure sending is on.
     */
    fun isPushSecure(context: Context, push: Push): Boolean {
        return CorePreferenceUtils.getSecuredDataEnabled(context) && push.securedData != null
    }

    fun sendPushEventReceived(context: Context, push: Push) {
        val request = EventRequest(context)
        // A push without an application id is reported with 0.
        request.applicationId = push.applicationId ?: 0
        request.setPushId(push.pushId.toString())
        // Needs both the secured-data setting and securedData on the push.
        request.isPushSecure = isPushSecure(context, push)
        Client.postPushReceivedEvent(request)
    }
}
