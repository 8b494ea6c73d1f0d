/*
 * Builds one inbox notification from a JSON object, filling each field only when its key exists
 * and keeping the defaults otherwise. The message payload is tagged with the app key from
 * CorePreferenceUtils before it becomes an InboxPush. The read flag comes from comparing sentAt
 * with the caller's lastAccess string.
 */
package com.oblazo.android.inbox.models

import android.content.Context
import com.oblazo.android.commons.utils.CorePreferenceUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * obj must be a JSONObject or null: null leaves every field at its default, and any other type
 * makes the cast below throw ClassCastException.
 */
class InboxNotification @Throws(JSONException::class) constructor(context: Context, obj: Any?, lastAccess: String?) {

    private val ID = "id"
    private val EXTERNALID = "externalId"
    private val SENTAT = "sentAt"
    private val STATUS = "status"
    private val SENDINGID = "sendingId"
    private val CAMPAIGNID = "campaignId"
    private val MESSAGE = "message"
    private val REPLACEMENTS = "replacements"
    private val CATEGORY = "category"

    var id: String = ""
    private var externalId: String = ""
    var sentAt: String? = null
    var status: String? = null
    var sendingId: Int = 0
    var campaignId: Int = 0
    var message: InboxPush? = null
    var category: InboxCategory? = null
    var read: Boolean = false


    companion object {
        val NOTIFICATIONS = "notifications"
    }

    init {
        obj?.let {
            val json = it as JSONObject
            if (json.has(ID)) {
                id = json.getString(ID)
            }

            if (json.has(EXTERNALID)) {
                externalId = json.getString(EXTERNALID)
            }

            if (json.has(SENTAT)) {
                sentAt = json.getString(SENTAT)
            }

            // Only the SENT, CLICK and DELETED strings from InboxStatus are kept; any other status
            // value leaves status null.
            if (json.has(STATUS)) {
                val status: String = json.getString(STATUS)
                when {
                    status == InboxStatus.SENT.status -> {
                        this.status = InboxStatus.SENT.status
                    }
                    status == InboxStatus.CLICK.status -> {
                        this.status = InboxStatus.CLICK.status
                    }
                    status == InboxStatus.DELETED.status -> {
                        this.status = InboxStatus.DELETED.status
                    }
                }
            }

            if (json.has(SENDINGID)) {
                this.sendingId = json.getInt(SENDINGID)
            }

            if (json.has(CAMPAIGNID)) {
                this.campaignId = json.getInt(CAMPAIGNID)
            }

            if (json.has(MESSAGE)) {
                val jsonMessage: JSONObject = json.getJSONObject(MESSAGE)
                // This changes the nested JSON object in place, adding appKey before InboxPush
                // reads it.
                jsonMessage.put("appKey", CorePreferenceUtils.getAppKey(context))
                message = InboxPush(context, jsonMessage)
            }

            // A category that is not an object, such as JSON null, is skipped instead of making
            // getJSONObject throw.
            if (json.has(CATEGORY) && json.get(CATEGORY) is JSONObject) {
                category = InboxCategory(json.getJSONObject(CATEGORY))
            }

            // Notifications sent before the last inbox access count as read
            when {
                sentAt != null && lastAccess != null -> {
                    when {
                        // The strings compare character by character. For example, sentAt "09"
                        // against lastAccess "10" is negative, so read becomes true, but "9"
                        // against "10" is not. The result follows time order only when both
                        // strings share one fixed-width format.
                        sentAt!!.compareTo(lastAccess) < 0 -> {
                            read = true
                        }
                    }
                }
            }
        }
    }
}
