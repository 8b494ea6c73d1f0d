/*
 * Numeric ids for inbox errors, as delivered to onError; the constant names match those in
 * InboxErrorMessage.
 */
package com.oblazo.android.inbox.models

enum class InboxErrorCode(val errorId: Int?) {
    INBOX_GET_ERROR(3001),
    INBOX_EXTERNAL_ID_NO_REGISTERED(3003),
    INBOX_IS_REQUESTING_PAGE(3006),
    INBOX_GET_PAGE_ERROR(3011),
    INBOX_GENERAL_ERROR(3600),
    INBOX_BAD_REQUEST(3604)
}
