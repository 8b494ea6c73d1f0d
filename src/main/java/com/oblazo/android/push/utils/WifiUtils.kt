package com.oblazo.android.push.utils

import android.content.Context
import android.net.wifi.SupplicantState

import com.oblazo.android.commons.models.EventType
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.EventRequest

object WifiUtils {

    private const val PREFS_WIFI_STATE = "com.oblazo.prefs.wifiState"

    /**
     * Sends the network event (POST /event/network) with the Wi-Fi name and whether it is
     * connected, when either differs from the last one sent.
     */
    fun setWifiRequest(context: Context, ssid: String?, state: SupplicantState?) {
        // Only COMPLETED counts as connected; every other supplicant state sends false.
        val connected = state == SupplicantState.COMPLETED
        // For example "true/home". A null ssid is kept as the text "null".
        val wifiState = "$connected/$ssid"
        if (wifiState == CorePreferenceUtils.getString(context, PREFS_WIFI_STATE)) {
            return
        }
        // Stored before sending, so a failed send is not retried for the same state.
        CorePreferenceUtils.setString(context, PREFS_WIFI_STATE, wifiState)
        val request = EventRequest(context)
        request.setEventType(EventType.EVENT_TYPE_UPDATE)
        request.setNetworkSSID(ssid)
        request.setNetworkConnected(connected)
        Client.postSendNetworkEvent(request, null)
    }
}
