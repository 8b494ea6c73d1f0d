package com.oblazo.android.inapp.callbacks

import android.content.Context

import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.inapp.models.InAppTopic

import java.util.ArrayList

import org.json.JSONObject

/**
 * InAppTopicList callback class.
 */
internal abstract class InAppTopicListCallback(val context: Context) : BaseCallback() {
    /**
     * On success get topics.
     *
     * @param topics the topic list
     */
    abstract fun onSuccess(topics: ArrayList<InAppTopic>?)

    override fun onSuccess(json: JSONObject?) {
        // The raw JSON is turned into a topic list before reaching the typed onSuccess.
        onSuccess(InAppTopic.topicArrayFromJson(context, json))
    }
}
