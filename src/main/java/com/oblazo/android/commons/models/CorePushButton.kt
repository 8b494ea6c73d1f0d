package com.oblazo.android.commons.models

/**
 * Holds a push button's label and its topic codes, with companion keys for these fields and for
 * the button list and action.
 */
open class CorePushButton {
    var label: String? = null
    var topics: Array<String>? = null

    companion object {
        const val LABEL = "label"
        const val TOPICS = "topics"
        const val ACTION = "action"
        const val BUTTONS = "buttons"
    }
}
