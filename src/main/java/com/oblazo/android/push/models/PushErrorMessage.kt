/*
 * Readable texts for push errors, one entry for each PushErrorCode constant under the same name,
 * so the two enums can be matched by name.
 */
package com.oblazo.android.push.models

enum class PushErrorMessage(val errorMessage: String) {
    PUSH_INITIALIZATION_ERROR("initialization error"),
    PUSH_RECEPTION_ERROR("reception push error"),
    PUSH_TOPICS_ERROR("topics error"),
    PUSH_DEVICE_ERROR("device error"),
    PUSH_EVENT_ERROR("event error"),
    PUSH_TOKEN_ERROR("token error"),
    PUSH_FCM_REGISTRATION("Fetching FCM registration token failed"),
    PUSH_FCM_GET_INSTANCE("get Instance token error"),
    PUSH_BAD_REQUEST("AppKey or deviceId null or empty")

}
