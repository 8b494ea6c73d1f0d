/*
 * Builds an application request's query string from the Harmony preference and the channel list,
 * and stores it as the inherited request params.
 */
package com.oblazo.android.commons.api.requests

import android.content.Context
import com.oblazo.android.commons.utils.CorePreferenceUtils

open class BaseApplicationRequest(context: Context, private val channels: List<String>) : BaseRequest(context) {

    private fun createQueryString(): String {
        // With Harmony off and channels [push, chat], this yields
        // platform=android&channel=push&channel=chat. An empty list leaves only the platform part.
        var queryString = "platform=" + (if (CorePreferenceUtils.getHarmonyEnabled(context)) "harmony" else "android")
        if (channels.isNotEmpty()) {
            channels.forEach { channel ->
                queryString += "&channel=${channel}"
            }
        }
        return queryString
    }

    fun getApplicationRequest(): BaseRequest {
        super.params = this.createQueryString()
        return this
    }
}
