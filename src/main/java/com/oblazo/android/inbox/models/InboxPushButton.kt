/*
 * Parses one inbox button from a JSONObject or its string form, reading the label, a nested action
 * and the topics when present. A null argument leaves every field at its default.
 */
package com.oblazo.android.inbox.models

import com.oblazo.android.commons.models.CorePushButton
import org.json.JSONArray
import org.json.JSONObject

class InboxPushButton(obj: Any?) : CorePushButton() {
    var action: InboxPushAction? = null

    init {
        obj?.let {
            var json: JSONObject = JSONObject()
            // Any type other than String or JSONObject fails the cast with ClassCastException.
            when (obj) {
                is String -> json = JSONObject(obj)
                else -> json = obj as JSONObject
            }
            if (json.has("label")) {
                label = json.getString("label")
            }
            if (json.has(InboxPushAction.ACTION)) {
                action = InboxPushAction(json.get(InboxPushAction.ACTION))
            }
            if (json.has("topics")) {
                var topics: JSONArray = JSONArray()
                val jsonTopics = json.get("topics")

                when(jsonTopics){
                    is String -> {
                        if (jsonTopics.startsWith("[")) {
                            topics = JSONArray(jsonTopics)
                        } else {
                            // A bare topic string becomes a single element, e.g. "news" gives
                            // ["news"].
                            topics = JSONArray("[\"${jsonTopics}\"]")
                        }
                    }
                    else -> topics = jsonTopics as JSONArray
                }
                // An empty array leaves topics unchanged; otherwise the array is presized with
                // blanks and then filled in order.
                if (topics.length() > 0) {
                    this.topics = Array(topics.length()) { "" }
                    for (i in 0 until topics.length()) {
                        this.topics?.set(i, topics.getString(i))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Key under which InboxPush finds the button list.
         */
        const val BUTTONS = "buttons"
    }

}
