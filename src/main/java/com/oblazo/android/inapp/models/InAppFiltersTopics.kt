/*
 * Holds the subscribed and unsubscribed topic lists used as an in-app filter, built from a JSON
 * object whose two keys each hold an array of topic objects. Parsing goes through
 * getJSONArrayTopics, which needs a context to turn each element into an InAppTopic, and toJSON
 * writes each non-null list back as its text.
 */
package com.oblazo.android.inapp.models

import android.content.Context

import com.oblazo.android.commons.utils.Log

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InAppFiltersTopics : Serializable {

    private val TAG = "[IND]InAppFiltersTopics"

    private val JSON_TOPICS_SUBSCRIBED = "subscribed"
    private val JSON_TOPICS_UNSUBSCRIBED = "unsubscribed"

    var topicsSubscribed: ArrayList<InAppTopic>? = null
    var topicsUnsubscribed: ArrayList<InAppTopic>? = null

    constructor()

    constructor(context: Context?, jsonObject: JSONObject?){
        if (jsonObject != null) {
            try {
                if (jsonObject.has(JSON_TOPICS_SUBSCRIBED)) {
                    val jsonTopicsSubscribed = jsonObject.getJSONArray(JSON_TOPICS_SUBSCRIBED)
                    topicsSubscribed = getJSONArrayTopics(context = context, jsonTopicsSubscribed)
                }
                // Subscribed is parsed first, so an error in that array leaves topicsUnsubscribed
                // null.
                if (jsonObject.has(JSON_TOPICS_UNSUBSCRIBED)) {
                    val jsonTopicsUnsubscribed = jsonObject.getJSONArray(JSON_TOPICS_UNSUBSCRIBED)
                    topicsUnsubscribed =
                        getJSONArrayTopics(context = context, jsonTopicsUnsubscribed)
                }
            } catch (e: Exception) {
                Log(TAG, context).e(e.localizedMessage)
            }
        }
    }

    /**
     * Elements are only read when context is non-null, so with a null context every element is
     * skipped and an empty list is returned. Any element for which the let chain yields null is
     * also left out, so the result can be shorter than the array.
     */
    private fun getJSONArrayTopics(
        context: Context?,
        jsonTopics: JSONArray
    ): ArrayList<InAppTopic> {
        val topics = ArrayList<InAppTopic>()
        for (i in 0 until jsonTopics.length()) {
            context?.let {
                InAppTopic.topicFromJson(
                    it,
                    jsonTopics.getJSONObject(i)
                )
            }?.let {
                topics.add(it)
            }
        }
        return topics
    }

    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            // An empty list is still written, as the text "[]". InAppFilters therefore keeps a
            // topics object whose lists are empty but drops one whose lists are both null.
            topicsSubscribed?.let { jsonObject.put(JSON_TOPICS_SUBSCRIBED, it.toString()) }
            topicsUnsubscribed?.let { jsonObject.put(JSON_TOPICS_UNSUBSCRIBED,it.toString()) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    override fun toString(): String {
        return toJSON().toString()
    }

}
