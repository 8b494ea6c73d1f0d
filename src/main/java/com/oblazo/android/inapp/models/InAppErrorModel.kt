/*
 * Groups an error code with its fixed message and an optional free-text description.
 */
package com.oblazo.android.inapp.models

data class InAppErrorModel (
	val errorCode: InAppErrorCode,
	val errorMessage: InAppErrorMessage,
	val descriptionMessage: String?
)
