/*
 * Fixed texts for inbox errors, with one constant of the same name for each InboxErrorCode
 * constant; InboxErrorModel carries the two together.
 */
package com.oblazo.android.inbox.models

enum class InboxErrorMessage(val errorMessage: String) {
    INBOX_GET_ERROR("get Inbox error"),
    INBOX_EXTERNAL_ID_NO_REGISTERED("External Id not registered"),
    INBOX_IS_REQUESTING_PAGE("Wait. Is Requesting new page"),
    INBOX_GET_PAGE_ERROR("There are no more messages on Inbox"),
    INBOX_GENERAL_ERROR("inbox general error"),
    INBOX_BAD_REQUEST("AppKey or deviceId null or empty")
}
