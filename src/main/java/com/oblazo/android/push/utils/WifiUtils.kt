package com.oblazo.android.push.utils

import android.content.Context
import android.net.wifi.SupplicantState

import com.oblazo.android.commons.models.EventType
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.EventRequest

object WifiUtils {

    /**
     * Sends the network event (POST /event/network) with the Wi-Fi name and whether it is
     * connected.
     */
    fun setWifiRequest(context: Context, ssid: String?, state: SupplicantState?) {
        val request = EventRequest(context)
        request.setEventType(EventType.EVENT_TYPE_UPDATE)
        request.setNetworkSSID(ssid)
        request.setNetworkConnected(state == SupplicantState.COMPLETED)
        Client.postSendNetworkEvent(request, null)
    }
}
