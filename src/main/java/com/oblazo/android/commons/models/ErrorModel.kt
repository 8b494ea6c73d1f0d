/*
 * Bundles an error code, its message and an optional free-text description, and data class
 * equality compares all three.
 */
package com.oblazo.android.commons.models

data class ErrorModel(val errorCode: ErrorCode,
                      val errorMessage: ErrorMessage,
                      val descriptionMessage: String?)
