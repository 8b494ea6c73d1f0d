/*
 * Gives each error a readable message. The constant names mirror ErrorCode, except
 * TOPICS_NOT_SUBSCRIBE, which has no matching code, so the two enums do not map one-to-one by
 * name.
 */
package com.oblazo.android.commons.models

enum class ErrorMessage(val errorMessage: String) {
    GENERAL_ERROR("general error"),
    APPKEY_BAD_REQUEST("AppKey null or empty"),
    API_SERVER_ERROR("server error"),
    API_PARAMETER_MISSING("parameter missing"),
    API_APPKEY_NOT_VALID("appKey not valid"),
    API_FORBIDDEN_REQUEST("forbidden request"),
    API_NOT_FOUND("not found"),
    API_TOPICS_ARE_INSERTED("topics are inserted"),
    TOPICS_NOT_SUBSCRIBE("not subscribe to topic"),
    BAD_REQUEST_SERVER_ERROR("bad request server error"),
    IN_APP_NOT_ENABLED("InApp is not enabled on V2 in this project")
}
