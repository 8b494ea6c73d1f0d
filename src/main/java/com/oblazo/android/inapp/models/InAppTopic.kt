package com.oblazo.android.inapp.models

import android.content.Context
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.CoreTopic
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Model with the topic InApp object.
 * @constructor Empty constructor.
 */
class InAppTopic() : CoreTopic() {

    companion object {

        /**
         * Method that parse a json to InApp topic
         *
         * @param context <Context> Context of the view.
         * @param json <JSONObject> Topic as JSON.
         *
         * @return InAppTopic with the json values.
         */
        fun topicFromJson(context: Context, json: JSONObject?): InAppTopic {
            // The topic is built step by step. If a JSONException occurs partway, the fields
            // already set are kept and the partly filled topic is still returned.
            val topic = InAppTopic()
            if (json != null) {
                try {
                    if (json.has("code")) {
                        topic.code = json.getString("code")
                    }
                    if (json.has("name")) {
                        topic.name = json.getString("name")
                    }
                    if (json.has("visible")) {
                        topic.visible = json.getBoolean("visible")
                    }
                    if (json.has("parentCode")) {
                        topic.parentCode = json.getString("parentCode")
                    }
                    // The topic counts as subscribed only when its code appears in the locally
                    // stored in-app topic list. Any value sent by the server is ignored.
                    topic.subscribed = false
                    val inAppTopicList = InAppPreferenceUtils.getInAppTopicList(context)
                    if (inAppTopicList != null) {
                        // The stored list is parsed as a JSON array of codes. Entries are compared
                        // by equality with the code, so a non-string entry never matches.
                        val topicArray = JSONArray(inAppTopicList)
                        for (i in 0 until topicArray.length()) {
                            if (topicArray.get(i) == topic.code) {
                                topic.subscribed = true
                            }
                        }
                    }
                    // Channel is set after the subscription check, so a parse failure before this
                    // point leaves the channel unset.
                    topic.channel = Channel.INAPP
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return topic
        }

        /**
         * Method that response the array of json to array of InApp Topics.
         *
         * @param context <Context> Context of the view.
         * @param json <JSONObject> JSON with the array of json topics.
         *
         * @return Array of InApp topics with the user topics.
         */
        fun topicArrayFromJson(context: Context, json: JSONObject?): ArrayList<InAppTopic>? {
            // Returns null when the input is null or has neither key, and an empty list when the
            // array is empty. This lets callers tell "no list" apart from "no topics".
            var topicArray: ArrayList<InAppTopic>? = null
            if (json != null) {
                try {
                    // "topics" takes precedence, and "data" is read only when "topics" is absent.
                    if (json.has("topics")) {
                        val topicsJson = json.getJSONArray("topics")
                        topicArray = ArrayList()
                        for (i in 0 until topicsJson.length()) {
                            // getJSONObject throws on a non-object entry. That ends the loop, and
                            // the topics already added are returned.
                            topicArray.add(topicFromJson(context, topicsJson.getJSONObject(i)))
                        }
                    } else if (json.has("data")) {
                        val topicsJson = json.getJSONArray("data")
                        topicArray = ArrayList()
                        for (i in 0 until topicsJson.length()) {
                            topicArray.add(topicFromJson(context, topicsJson.getJSONObject(i)))
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return topicArray
        }


        /**
         * Method that convert a InApp topic object to json.
         *
         * @param topic <InAppTopic> Topic to parse.
         *
         * @return JSON with the topic values.
         */
        fun jsonFromTopic(topic: InAppTopic): JSONObject {
            val json = JSONObject()
            try {
                // JSONObject.put drops a key whose value is null, so unset string fields are left
                // out of the result.
                json.put("code", topic.code)
                json.put("name", topic.name)
                json.put("visible", topic.visible)
                json.put("subscribed", topic.subscribed)
                json.put("parentCode", topic.parentCode)
                json.put("channel", topic.channel)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json
        }

    }

    /**
     * Method that parse array of InApp topics to JSON array.
     *
     * @param topics <Array<InAppTopic>> Array of topics.
     *
     * @return JSONArray with the set of topic values.
     */
    fun jsonArrayFromTopicArray(topics: Array<InAppTopic>): JSONArray? {
        val topicsArray = JSONArray()
        for (topic in topics) {
            topicsArray.put(jsonFromTopic(topic))
        }
        return topicsArray
    }
}
