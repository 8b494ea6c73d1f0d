package com.eltavia.interfaces

import org.json.JSONObject

/**
 * Receives the data payload of every message the SDK's FirebaseMessagingService gets.
 */
interface OblazoFirebaseInterface {
    fun onMessageReceived(messageJson: JSONObject)
}
