/*
 * Reads the click, sent and deleted totals and an optional unread summary from a counters JSON
 * object. Missing totals stay 0 and a missing unread block leaves unread null. A value that is
 * present but has the wrong type throws JSONException out of the constructor.
 */
package com.oblazo.android.inbox.models

import org.json.JSONException
import org.json.JSONObject

class InboxCounters @Throws(JSONException::class) constructor(json: JSONObject) {
    private val CLICK = "click"
    private val SENT = "sent"
    private val DELETED = "deleted"
    private val UNREAD = "unread"
    var click: Int = 0
    var sent: Int = 0
    var deleted: Int = 0
    var unread: Unread? = null
        private set

    init {
        if (json.has(CLICK)) {
            click = json.getInt(CLICK)
        }
        if (json.has(SENT)) {
            sent = json.getInt(SENT)
        }
        if (json.has(DELETED)) {
            deleted = json.getInt(DELETED)
        }
        if (json.has(UNREAD)) {
            val jsonUnread = json.getJSONObject(UNREAD)
            unread = Unread(jsonUnread)
        }
    }

    /**
     * An inner class bound to its InboxCounters. obj must be a JSONObject or the cast throws
     * ClassCastException, and a missing count or lastAccess stays null.
     */
    inner class Unread @Throws(JSONException::class) constructor(obj: Any) {
        private val COUNT = "count"
        private val LAST_ACCESS = "lastAccess"
        var count: Int? = null
            private set
        var lastAccess: String? = null

        init {
            val json = obj as JSONObject
            if (json.has(COUNT)) {
                count = json.getInt(COUNT)
            }
            if (json.has(LAST_ACCESS)) {
                lastAccess = json.getString(LAST_ACCESS)
            }
        }
    }
}
