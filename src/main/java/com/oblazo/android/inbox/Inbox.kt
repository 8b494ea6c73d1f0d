/*
 * Parses a paged inbox response from JSON into notification models and sends the requests that
 * read, page through and change the status of those notifications. Each request method checks the
 * request format and the external id, builds an InboxPushRequest and hands it to InboxClient with
 * a callback object. Check failures and exceptions reach the caller's callback through showError
 * with a specific InboxErrorCode. The companion's getInbox starts the flow and stores its date and
 * status filters in companion fields, which getNextPage reuses. getInbox and getMessagesCount
 * answer a 401 by fetching a token through generateAuthToken, storing it and sending the request
 * again.
 */
package com.oblazo.android.inbox

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.inbox.Utils.InboxAuthListener
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.Utils.InboxValidations
import com.oblazo.android.inbox.api.InboxClient
import com.oblazo.android.inbox.api.request.InboxAuthenticationRequest
import com.oblazo.android.inbox.api.request.InboxCountersRequest
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback
import com.oblazo.android.inbox.callbacks.InboxBaseCallback
import com.oblazo.android.inbox.callbacks.InboxCallback
import com.oblazo.android.inbox.callbacks.InboxCountersCallback
import com.oblazo.android.inbox.callbacks.InboxNextPageCallback
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxAuthMode
import com.oblazo.android.inbox.models.InboxErrorCode
import com.oblazo.android.inbox.models.InboxErrorMessage
import com.oblazo.android.inbox.models.InboxNotification
import com.oblazo.android.inbox.models.InboxStatus

import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.models.InboxCounters

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor reads the page metadata and the notifications from one response object; the list
 * below is only filled when lastAccess is present.
 */
class Inbox (context:Context, jsonObj:JSONObject){

    /**
     * The log tag is the fixed prefix followed by the runtime simple class name.
     */
    private val TAG = "[IND]"+this::class.java.simpleName

    private val LAST_ACCESS = "lastAccess"
    /**
     * This key is shared with InboxNotification, so the parser here and the model agree on where
     * notifications live.
     */
    private val NOTIFICATIONS = InboxNotification.NOTIFICATIONS
    private val COUNT = "count"
    private val PAGESIZE = "pageSize"
    private val PAGE = "numPage"
    /**
     * Stays null when the response has no lastAccess key, and in that case the constructor builds
     * no notification models.
     */
    var lastAccess: String?= null
    var count = 0
    var pageSize = 0
    var page = 0
    /**
     * A fractional page count, for example count 45 and pageSize 20 give 2.25, which getNextPage
     * compares against the next zero-based page index.
     */
    var totalPages:Double = 0.0
    /**
     * Null when the response has no notifications key; otherwise a list, which is empty if
     * lastAccess was missing.
     */
    var notifications: ArrayList<InboxNotification>? = null
    private var json: JSONObject? = null
    private var isRequestingPageField = false
    /**
     * getNextPage reads this flag and sets it; it is public so other code can clear it.
     */
    var isRequestingPage: Boolean
        get() = isRequestingPageField
        set(valueRequesting) {
            isRequestingPageField = valueRequesting
        }
    private var listener: InboxAuthListener? = null
    private var log: Log? = Log(TAG, context)

    init {
        // Missing keys keep the defaults of null or 0. Values of the wrong type make the org.json
        // getters throw, and the constructor does not catch that exception.
        if(jsonObj.has(LAST_ACCESS))this.lastAccess = jsonObj.getString(LAST_ACCESS)
        if(jsonObj.has(COUNT))this.count = jsonObj.getInt(COUNT)
        if(jsonObj.has(PAGESIZE))this.pageSize = jsonObj.getInt(PAGESIZE)
        if(jsonObj.has(PAGE))this.page = jsonObj.getInt(PAGE)

        // The guard avoids dividing by zero. If either value is 0, totalPages stays 0.0, and
        // getNextPage then refuses every page.
        if(this.count != 0 && this.pageSize !=0){
            this.totalPages = this.count.toDouble() / this.pageSize
        }

        if(jsonObj.has(NOTIFICATIONS)) {
            // The indexed get returns an untyped value, so its runtime type decides how it is
            // turned into an array below.
            var notificationArray = jsonObj[NOTIFICATIONS]
            var jsonArray : JSONArray

            // the notifications may arrive as a JSON array, a serialized array or a single value
            jsonArray = if (notificationArray is String) {
                if (notificationArray.startsWith("[")) {
                    JSONArray(notificationArray)
                }else{
                    // A plain string that does not start with a bracket becomes a one-element
                    // array.
                    JSONArray().put(notificationArray)
                }
            }else{
                // Any other type, such as a JSONObject, fails this cast and the exception leaves
                // the constructor.
                notificationArray as JSONArray
            }

            notifications = ArrayList()

            // Each raw element is passed to InboxNotification together with lastAccess; if
            // lastAccess is null, the let body never runs and the list stays empty.
            for (i in 0 until jsonArray.length()){
                lastAccess?.let {
                    val notificationModel = InboxNotification(context,jsonArray[i], it)
                    notifications?.add(notificationModel)
                }
            }
        }
    }

    /**
     * Fetches the data of one notification by its sending id. InfoFromNotificationCallback handles
     * the response and is given this Inbox and the request it answers. The format check runs
     * before the external id check, and each failure maps to its own error code.
     */
    fun getInfoFromNotification(context: Context, sendingId: Int, callback: InboxNotificationsCallback?) {
        try {
            if(InboxValidations.isValidFormatRequest(context)) {
                if (CoreValidations.isExternalIdFormat(context)) {
                    val inboxPushRequest = InboxPushRequest(context)
                    inboxPushRequest.setSendingId(sendingId)
                    InboxClient().getInboxPushWithSendingId(inboxPushRequest, InfoFromNotificationCallback(
                            context,
                            callback,
                            this,
                            inboxPushRequest
                    ))
                } else {
                    callback?.let {
                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_EXTERNAL_ID_NO_REGISTERED, null)
                        it.showError(error)
                    }
                }
            }else{
                callback?.let {
                    val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_BAD_REQUEST, null)
                    it.showError(error)
                }
            }
        } catch (e: Exception) {
            callback?.let {
                // The error text starts with the method name so the source of a general error can
                // be told apart in the message.
                val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, "getInfoFromNotification: ${e.localizedMessage}")
                it.showError(error)
            }
        }
    }

    /**
     * Asks for the page after this.page with the same page size and the filters stored by the last
     * getInbox. The response goes to NextPageCallback, which receives this Inbox.
     */
    fun getNextPage(context: Context, callback: InboxNextPageCallback?){
        try {
            // While a page load is in flight, later calls only log a warning and the callback
            // receives nothing. The flag is set when the request is sent.
            if(!isRequestingPage) {

                // Pages are zero-based. For example, with totalPages 2.25, page 1 may ask for page
                // 2 because 2 < 2.25, but page 2 is refused because 3 is not below 2.25.
                if(this.page + 1 < this.totalPages) {
                    if(InboxValidations.isValidFormatRequest(context)) {
                        if (CoreValidations.isExternalIdFormat(context)) {
                            val inboxPushRequest = InboxPushRequest(context)
                            // The page field itself is not advanced here; only the request carries
                            // the new index.
                            inboxPushRequest.setPage(this.page + 1)
                            inboxPushRequest.setPageSize(this.pageSize)

                            // Filters come from the companion fields, which the most recent
                            // getInbox call set. They are shared by every Inbox instance.
                            if(myDateFrom != null) inboxPushRequest.setDateFrom(myDateFrom!!)
                            if(myDateTo != null) inboxPushRequest.setDateTo(myDateTo!!)


                            if(myStatusList != null) inboxPushRequest.setAllStatus(myStatusList!!)

                            // Set immediately before dispatch, so a second call made while this
                            // request is pending takes the warning branch below.
                            isRequestingPage = true
                            InboxClient().getInbox(inboxPushRequest, NextPageCallback(context,
                                    this,
                                    callback,
                                    inboxPushRequest
                            ))

                        } else {
                            callback?.let {
                                val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_EXTERNAL_ID_NO_REGISTERED, null)
                                it.showError(error)
                            }
                        }
                    }else{
                        callback?.let {
                            val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_BAD_REQUEST, null)
                            it.showError(error)
                        }
                    }
                }else{
                    callback?.let {
                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GET_PAGE_ERROR, null)
                        it.showError(error)
                    }
                }
            }else{
               // The busy case only writes a warning, so a caller waiting on the callback gets no
               // answer for this call.
               log?.w("getNextPage: ${InboxErrorMessage.INBOX_IS_REQUESTING_PAGE.errorMessage}")?.writeLog()
            }
        } catch (e: Exception) {
            // Clearing the flag on an exception keeps a failed attempt from blocking every later
            // getNextPage call.
            isRequestingPage = false
            callback?.let {
                val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, e.localizedMessage)
                it.showError(error)
            }
        }
    }

    /**
     * Sets one status on several notifications in a single PUT. When the id list is null, the
     * request is sent without any sending ids. MassiveEditCallback receives the caller's callback
     * and the request but not this Inbox.
     */
    @Suppress("MemberVisibilityCanPrivate")
    fun massiveEditNotifications(
            context: Context,
            arrayListSendingIds: ArrayList<Int>?,
            status: InboxStatus,
            callback: InboxBaseCallback?) {
        try {
            if(InboxValidations.isValidFormatRequest(context)) {
                if(CoreValidations.isExternalIdFormat(context)) {
                    val inboxPushRequest = InboxPushRequest(context)

                    arrayListSendingIds?.let {
                        inboxPushRequest.setSendingIds(it)
                    }

                    // The request carries the status value held by the InboxStatus entry, not the
                    // enum itself.
                    inboxPushRequest.setStatus(status.status)

                    InboxClient().putInboxPush(inboxPushRequest, MassiveEditCallback(callback, context, inboxPushRequest))

                } else {
                    callback?.let {
                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_EXTERNAL_ID_NO_REGISTERED, null)
                        it.showError(error)
                    }
                }
            }else{
                callback?.let {
                    val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_BAD_REQUEST, null)
                    it.showError(error)
                }
            }
        } catch (e: Exception) {
            callback?.let {
                val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, "MasiveiveEditNotifications: ${e.localizedMessage}")
                it.showError(error)
            }
        }
    }

    /**
     * Sets the status of one notification, identified by its sending id. The response goes to
     * ModifyStatusCallback, which receives this Inbox, so the same request path as
     * getInfoFromNotification is used with a PUT instead of a GET.
     */
    @Suppress("MemberVisibilityCanPrivate")
    fun modifyStatusFromNotification(
            context: Context,
            sendingId: Int,
            status: InboxStatus,
            callback: InboxNotificationsCallback?) {
        try {
            if(InboxValidations.isValidFormatRequest(context)) {
                if (CoreValidations.isExternalIdFormat(context)) {
                    val inboxPushRequest = InboxPushRequest(context)
                    inboxPushRequest.setSendingId(sendingId)
                    inboxPushRequest.setStatus(status.status)
                    InboxClient().putInboxPushWithSendingId(inboxPushRequest, ModifyStatusCallback(
                            context,
                            callback,
                            this,
                            inboxPushRequest
                    ))
                } else {
                    callback?.let {
                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_EXTERNAL_ID_NO_REGISTERED, null)
                        it.showError(error)
                    }
                }
            }else{
                callback?.let {
                    val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_BAD_REQUEST, null)
                    it.showError(error)
                }
            }
        } catch (e: Exception) {
            callback?.let {
                val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, "modifyStatusFromNotification: ${e.localizedMessage}")
                it.showError(error)
            }
        }
    }
    /**
     * The companion holds the entry points that need no existing Inbox, plus the filter state that
     * getNextPage reads.
     */
    companion object {

        /**
         * These fields are static, so they are replaced by each getInbox call that passes both
         * checks, and every Inbox instance pages with them.
         */
        private var myDateFrom: String? = null
        private var myDateTo: String? = null
        private var myStatusList: Array<InboxStatus>? = null

        @Suppress("MemberVisibilityCanPrivate")
        fun getInbox(context: Context, callback: InboxCallback?){
            // This is the first page with no filters passed, which getNextPage then follows.
            this.getInbox(context,0, null, null,
                    null, null, callback)
        }

        /**
         * Null arguments are simply not put on the request, so the values the server defaults to
         * apply for any of them.
         */
        @Suppress("MemberVisibilityCanPrivate")
        fun getInbox(context: Context, page: Int?, pageSize: Int?,
                     dateFrom:String?,
                     dateTo:String?,
                     statusList: Array<InboxStatus>?,
                     callback: InboxCallback?){
            try {
                // In webhook auth mode the context must implement InboxAuthListener, because
                // generateAuthToken reads the auth config from it. Otherwise the thrown
                // RuntimeException is caught below and reported as INBOX_GENERAL_ERROR.
                if(CorePreferenceUtils.getInboxAuthMode(context)== InboxAuthMode.WEBHOOK.mode) {

                    if (context is InboxAuthListener) {
                    } else {
                        throw RuntimeException("$context must implement InboxAuthListener");
                    }
                }

                if(InboxValidations.isValidFormatRequest(context)) {
                    if (CoreValidations.isExternalIdFormat(context)) {
                        // The filters are stored only after both checks pass, so a rejected call
                        // leaves the previous filters in place for getNextPage.
                        val inboxPushRequest = InboxPushRequest(context)
                        page?.let {
                            inboxPushRequest.setPage(it)
                        }
                        pageSize?.let {
                            inboxPushRequest.setPageSize(it)
                        }

                        // The filters of this call, even absent ones, are kept for getNextPage.
                        myDateFrom = dateFrom
                        myDateTo = dateTo
                        myStatusList = statusList
                        dateFrom?.let {
                            inboxPushRequest.setDateFrom(it)
                        }

                        dateTo?.let {
                            inboxPushRequest.setDateTo(it)
                        }

                        statusList?.let {
                            inboxPushRequest.setAllStatus(it)
                        }

                        // The wrapper intercepts the first response before it reaches the caller.
                        InboxClient().getInbox(inboxPushRequest, object : InboxCallback(context) {
                            override fun onSuccess(inbox: Inbox) {
                                // A response with count 0 is reported as INBOX_GET_PAGE_ERROR
                                // through showError instead of onSuccess, so an empty inbox
                                // reaches the caller as an error.
                                if (inbox.count != 0) { // successfully
                                    callback?.onSuccess(inbox)
                                } else { // error
                                    callback?.let {
                                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GET_PAGE_ERROR, null)
                                        it.showError(error)
                                    }
                                }
                            }

                            override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                                // Only an HTTP 401 triggers a token refresh; every other error id
                                // is passed on unchanged.
                                if(errorId == 401){
                                    generateAuthToken(
                                            context,
                                            object : InboxAuthenticationCallback(context) {
                                                override fun onSuccess(token: String) {
                                                    // The new token is stored before the retry, which
                                                    // sends it, as later requests do.
                                                    CorePreferenceUtils.setAuthToken(context, token)
                                                    InboxClient().getInbox(inboxPushRequest, callback)
                                                }

                                                // If fetching the token fails, its error is
                                                // forwarded as the caller's onError for the inbox
                                                // request.
                                                override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                                                    callback?.onError(errorId,errorMessage, descriptionMessage)
                                                }
                                            }
                                    )
                                }else {
                                    callback?.onError(errorId, errorMessage, descriptionMessage)
                                }
                            }
                        })

                    } else {
                        callback?.let {
                            val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_EXTERNAL_ID_NO_REGISTERED, null)
                            it.showError(error)
                        }
                    }
                }else{
                    callback?.let {
                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_BAD_REQUEST, null)
                        it.showError(error)
                    }
                }
            } catch (e: Exception) {
                callback?.let {
                    val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, "Messagenbox: ${e.localizedMessage}")
                    it.showError(error)
                }
            }
        }

        /**
         * Posts an authentication request to obtain a new token. The body is the context's
         * getAuthConfig result when the context implements InboxAuthListener, and an empty
         * JSONObject otherwise. The token arrives through the callback's onSuccess; this method
         * does not store it.
         */
        fun generateAuthToken(context: Context, callback: InboxAuthenticationCallback?){
            try {
                var json: JSONObject? = JSONObject()
                if (context is InboxAuthListener) {
                    json = context.getAuthConfig()
                }

                val inboxAuthenticationRequest = InboxAuthenticationRequest(context)
                inboxAuthenticationRequest.json=json
                InboxClient().postInboxAuth(inboxAuthenticationRequest, callback)
            } catch (e: Exception) {
                callback?.let {
                    val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, "generateAuthToken: ${e.localizedMessage}")
                    it.showError(error)
                }
            }
        }

        /**
         * Fetches the inbox counters and uses the same checks and 401 retry pattern as getInbox,
         * with the retry answering the caller's callback.
         */
        fun getMessagesCount(context: Context, callback: InboxCountersCallback?){
            try {
                if(InboxValidations.isValidFormatRequest(context)) {
                    if (CoreValidations.isExternalIdFormat(context)) {
                        val inboxCountersRequest = InboxCountersRequest(context)
                        InboxClient().getInboxCounter(inboxCountersRequest, object :
                                InboxCountersCallback(context) {
                            override fun onSuccess(body: InboxCounters) {
                                callback?.onSuccess(body)
                            }

                            override fun onFail(errorModel: ErrorModel) {
                                // Here a 401 arrives through onFail as an ErrorModel, and the
                                // error code may be null, in which case no refresh happens and the
                                // failure is passed on.
                                if(errorModel.errorCode?.errorId == 401) {
                                    generateAuthToken(
                                            context,
                                            object : InboxAuthenticationCallback(context) {
                                                override fun onSuccess(token: String) {
                                                    // The token is stored before the retry so that the
                                                    // retried counters request and later requests send
                                                    // it.
                                                    CorePreferenceUtils.setAuthToken(context, token)
                                                    InboxClient().getInboxCounter(inboxCountersRequest, callback)
                                                }
                                                override fun onError(
                                                    errorId: Int,
                                                    errorMessage: String?,
                                                    descriptionMessage: String?
                                                ) {
                                                    // A failed token fetch is reported through onError,
                                                    // not onFail, even though the original failure came
                                                    // through onFail.
                                                    callback?.onError(errorId,errorMessage, descriptionMessage)
                                                }
                                            }
                                    )
                                }else{
                                    callback?.onFail(errorModel)
                                }
                            }

                            // Errors delivered through onError are forwarded as they are, with no
                            // token refresh.
                            override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                                callback?.onError(errorId, errorMessage, descriptionMessage)
                            }
                        })

                    } else {
                        callback?.let {
                            val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_EXTERNAL_ID_NO_REGISTERED, null)
                            it.showError(error)
                        }
                    }
                }else{
                    callback?.let {
                        val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_BAD_REQUEST, null)
                        it.showError(error)
                    }
                }
            } catch (e: Exception) {
                callback?.let {
                    val error = InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR, "MessagesCount: ${e.localizedMessage}")
                    it.showError(error)
                }
            }
        }

    }
}
