package com.oblazo.android.push.services

/**
 * Value used for an SSID that cannot be read.
 */
const val UNKNOWNSSID = "<unknown ssid>"
const val TAG = "WifiStatusService"
const val ACTION_WIFI_STATUS = "action.WIFI_STATUS"
