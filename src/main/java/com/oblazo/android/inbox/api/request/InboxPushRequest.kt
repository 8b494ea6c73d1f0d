/*
 * Builds inbox push requests from optional filters that are set through the setters. Each builder
 * method writes params, and sometimes path or body, and returns this same request, so all setters
 * must run before it. The two sendingId variants fill the {sendingId} path placeholder and add
 * only the external id and platform parameters. The list and bulk-update variants use the filters
 * or the sendingIds list. Authorization works as in the counters request: a header is added only
 * in webhook auth mode, and its token is refreshed each time addHeaders runs.
 */
package com.oblazo.android.inbox.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.models.InboxAuthMode
import com.oblazo.android.inbox.models.InboxStatus

import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InboxPushRequest(context: Context): BaseRequest(context){

    private var externalId = CorePreferenceUtils.getExternalId(context)

    private var page: Int? = null
    private var pageSize: Int? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var allStatus: Array<InboxStatus>? = null
    private var status: String? = null
    private var sendingIds: ArrayList<Int>? = null

    /**
     * This key names the path placeholder. The WithSendingId builders map it to the current
     * sendingId. sendingId defaults to 0 if setSendingId was never called.
     */
    private var sendingIdTag = "{sendingId}"
    private var sendingId = 0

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
        headers.computeIfPresent("Authorization") { _, _ -> "Bearer ${CorePreferenceUtils.getAuthToken(context)}" }
        return super.addHeaders()
    }

    /**
     * body
     */

    private fun createBodyJson(): JSONObject {
        // The body always has a sendingIds array, which is empty when sendingIds is null. The
        // status key appears only when status is set.
        val jsonBody = JSONObject()
        val jsonArraySendingIds = JSONArray()

        try {

            if (status != null){
                jsonBody.put("status", status)
            }

            if (sendingIds != null) {
                for (i in sendingIds!!.indices) {
                    jsonArraySendingIds.put(sendingIds!![i])
                }
            }

            jsonBody.put("sendingIds", jsonArraySendingIds)
        } catch (e: JSONException){
            e.printStackTrace()
        }

        return jsonBody
    }

    /**
     * If status is null, JSONObject.put removes the key, so the body is {}.
     */
    private fun createBodyStatusJson(): JSONObject {
        return JSONObject()
            .put("status", status)
    }

    /**
     * params
     */

    private fun createQueryString(): String {
        // Each present filter adds name=value plus a trailing ampersand, and the external id part
        // closes the string without one. For example, page 1 and pageSize 20 give
        // page=1&pageSize=20&externalId=abc&platform=android.
        var params = ""

        if (page != null){
            params += "page=$page" + "&"
        }

        if (pageSize != null){
            params += "pageSize=$pageSize" + "&"
        }

        if (dateFrom != null){
            params += "dateFrom=$dateFrom" + "&"
        }

        if (dateTo != null){
            params += "dateTo=$dateTo" + "&"
        }

        // Each status's string form is joined with commas and lowercased in the default locale.
        // The result is then URL-encoded, so a comma is sent as %2C.
        if (allStatus != null){
            var statusParams = ""
            for (i in allStatus!!.indices) {
                statusParams += "${allStatus!![i]}"
                if (i != allStatus!!.size - 1) statusParams += ","
            }
            params += "status=" + URLEncoder.encode(statusParams.lowercase(Locale.getDefault()), "utf-8") + "&"
        }

        params += createQueryStringExternalId()

        return params
    }

    private fun createQueryStringExternalId(): String {
        var params = ""
        params += "externalId=$externalId&"
        // The platform value is harmony when the Harmony preference is enabled and android
        // otherwise. Every builder sends it.
        params += "platform=${if (CorePreferenceUtils.getHarmonyEnabled(context)) "harmony" else "android"}"
        return params
    }

    /**
     * request
     */

    fun getInboxPushRequest(): BaseRequest{
        this.params = createQueryString()
        return this
    }

    fun getInboxPushRequestWithSendingId(): BaseRequest{
        // The placeholder is filled with the current sendingId, so setSendingId must come first.
        this.path[sendingIdTag] = sendingId.toString()
        this.params = createQueryStringExternalId()
        return this
    }

    fun putInboxPushRequest(): BaseRequest{
        this.params = createQueryStringExternalId()
        // Use this for updating many sendings: it sends the status together with the sendingIds
        // array.
        this.body = createBodyJson()
        return this
    }

    fun putInboxPushRequestWithSendingId(): BaseRequest{
        this.path[sendingIdTag] = sendingId.toString()
        this.params = createQueryStringExternalId()
        // Use this for one sending: the body carries only the status.
        this.body = createBodyStatusJson()
        return this
    }

    /**
     * auxiliar methods
     */

    fun setPage(page: Int){ this.page = page }

    fun setPageSize(pageSize: Int){ this.pageSize = pageSize }

    fun setDateFrom(dateFrom: String){ this.dateFrom = dateFrom }

    fun setDateTo(dateTo: String){ this.dateTo = dateTo }

    fun setAllStatus(allStatus: Array<InboxStatus>){ this.allStatus = allStatus }

    fun setStatus(status: String){ this.status = status }

    fun setSendingId(sendingId:Int){ this.sendingId = sendingId }

    fun setSendingIds(sendingIds: ArrayList<Int>){ this.sendingIds = sendingIds }

    fun setExternalId(externalId: String){ this.externalId = externalId }

}
