/*
 * Builds an inbox counters request whose query string holds only the external id. The id is read
 * from preferences at construction, or set later with setExternalId. The constructor adds a Bearer
 * Authorization header only when the stored inbox auth mode equals the webhook mode and a token is
 * stored. Call setExternalId before getInboxCounters, because getInboxCounters writes the query
 * string at that moment.
 */
package com.oblazo.android.inbox.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.models.InboxAuthMode

class InboxCountersRequest(context: Context): BaseRequest(context) {

    private var externalId = CorePreferenceUtils.getExternalId(context)

    init {
        this.context = context

        val localExternalId = CorePreferenceUtils.getExternalId(context)
        if (localExternalId != null){
            externalId = localExternalId
        }

        if (CorePreferenceUtils.getInboxAuthMode(context) == InboxAuthMode.WEBHOOK.mode) {
            val token = CorePreferenceUtils.getAuthToken(context)
            if (token != null) {
                this.headers.put("Authorization", "Bearer $token")
            }
        }
    }

    override fun addHeaders(): Array<String>? {
        // Only an existing header is rewritten. A token stored after construction is picked up
        // each time this runs, but no header appears if init added none.
        headers.computeIfPresent("Authorization") { _, _ -> "Bearer ${CorePreferenceUtils.getAuthToken(context)}" }
        return super.addHeaders()
    }

    /**
     * params
     */

    private fun createQueryStringExternalId(): String {
        var params = ""
        params += "externalId=$externalId"
        return params
    }

    /**
     * request
     */

    fun getInboxCounters(): BaseRequest{
        // With an external id of abc, params becomes externalId=abc.
        this.params = createQueryStringExternalId()
        return this
    }

    /**
     * auxiliar methods
     */

    fun setExternalId(externalId: String){ this.externalId = externalId }
}
