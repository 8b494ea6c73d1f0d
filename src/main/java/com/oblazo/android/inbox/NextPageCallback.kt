/*
 * Receives a page fetched with getInbox and merges it into the inbox held here, not into the Inbox
 * the response is parsed into. isRequestingPage is cleared on every exit path: success, failure,
 * thrown exception and failed token request. It stays set only while a retry is pending.
 */
package com.oblazo.android.inbox

import android.content.Context

import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.Utils.InboxErrorUtils
import com.oblazo.android.inbox.api.InboxClient
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback
import com.oblazo.android.inbox.callbacks.InboxCallback
import com.oblazo.android.inbox.callbacks.InboxNextPageCallback
import com.oblazo.android.inbox.models.InboxErrorCode

/**
 * Adds a loaded page to the Inbox that asked for it: its notifications are appended, page and
 * count follow the response, and the inbox is free to request the next page again. A 401 gets a
 * fresh token and one retry of the same request.
 */
class NextPageCallback(context: Context,
                       private val inbox: Inbox,
                       private val callback: InboxNextPageCallback?,
                       private val request: InboxPushRequest)
    : InboxCallback(context) {

    private var retried = false

    override fun onSuccess(nextPage: Inbox) {
        try {
            // A page without notifications adds nothing but still updates page, count and
            // totalPages, and the caller receives an empty list.
            val newNotifications = nextPage.notifications ?: ArrayList()
            inbox.page = nextPage.page
            inbox.count = nextPage.count
            inbox.totalPages = nextPage.totalPages
            // The existing list is kept and extended. With 20 notifications loaded and a page of
            // 10, the caller's inbox holds 30, while the callback's second argument holds only the
            // 10 new ones.
            if (inbox.notifications == null) inbox.notifications = ArrayList()
            inbox.notifications?.addAll(newNotifications)
            // Cleared before the caller is called, so the caller may request the next page from
            // inside onSuccess.
            inbox.isRequestingPage = false
            callback?.onSuccess(inbox, newNotifications)
        } catch (e: Exception) {
            inbox.isRequestingPage = false
            callback?.showError(InboxErrorUtils.showError(InboxErrorCode.INBOX_GENERAL_ERROR,
                    "getNextPage: ${e.localizedMessage}"))
        }
    }

    override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
        if (errorId == 401 && !retried) {
            retried = true
            Inbox.generateAuthToken(context, object : InboxAuthenticationCallback(context) {
                override fun onSuccess(token: String) {
                    CorePreferenceUtils.setAuthToken(context, token)
                    InboxClient().getInbox(request, this@NextPageCallback)
                }

                override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                    inbox.isRequestingPage = false
                    callback?.onError(errorId, errorMessage, descriptionMessage)
                }
            })
        } else {
            inbox.isRequestingPage = false
            callback?.onError(errorId, errorMessage, descriptionMessage)
        }
    }
}
