/*
 * Lists the channel kinds, each paired with its lowercase wire string.
 */
package com.oblazo.android.commons.models

enum class Channel(val type: String) {
    PUSH("push"),
    INAPP("inapp"),
    CHAT("chat")
}
