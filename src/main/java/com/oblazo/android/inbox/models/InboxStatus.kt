/*
 * Lists inbox message states, each paired with its lowercase wire string.
 */
package com.oblazo.android.inbox.models

enum class InboxStatus(val status : String) {
    SENT("sent"),
    CLICK("click"),
    DELETED("deleted")
}
