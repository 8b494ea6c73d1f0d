/*
 * Bundles an error's code, its fixed message and an optional free-text description.
 */
package com.oblazo.android.inbox.models

data class InboxErrorModel(
    val errorCode: InboxErrorCode,
    val errorMessage: InboxErrorMessage,
    val descriptionMessage: String?
)
