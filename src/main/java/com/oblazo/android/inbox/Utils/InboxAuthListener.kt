/*
 * Supplies the authentication configuration as JSON, possibly null.
 */
package com.oblazo.android.inbox.Utils

import org.json.JSONException
import org.json.JSONObject

interface InboxAuthListener {
    @Throws(JSONException::class)
    fun getAuthConfig(): JSONObject?
}
