package com.oblazo.android.inapp.callbacks

import com.oblazo.android.inapp.models.InAppErrorModel

import org.json.JSONException

/**
 * InAppTopic callback class.
 */
abstract class InAppTopicCallback {
    /**
     * On success get topic codes.
     *
     * @param topicCodes the topic codes
     */
    @Throws(JSONException::class)
    abstract fun onSuccess(topicCodes: String)

    /**
     * On error callback.
     */
    abstract fun onError(error: InAppErrorModel?)
}
