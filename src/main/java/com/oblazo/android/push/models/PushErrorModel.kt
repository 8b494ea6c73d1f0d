package com.oblazo.android.push.models

/**
 * error class for categorized errors
 *
 * @property errorCode [PushErrorCode] error code for error
 * @property errorMessage [PushErrorMessage] error message for error type
 * @property descriptionMessage [String] description message for specific error
 */

data class PushErrorModel(val errorCode: PushErrorCode,
                          val errorMessage: PushErrorMessage,
                          val descriptionMessage: String?
)
