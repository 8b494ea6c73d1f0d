package com.oblazo.android.push.receivers

/**
 * Log tag for the receivers package; the services package declares its own top-level TAG.
 */
const val TAG = "WifiReceiver"
