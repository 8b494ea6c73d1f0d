/*
 * Lists the inbox authentication modes, each paired with its lowercase string in mode.
 */
package com.oblazo.android.inbox.models

/**
 * Inbox authentication modes
 */
enum class InboxAuthMode (val mode: String) {
    NONE("none"),
    WEBHOOK("webhook"),
    DEFAULT("default")
}
