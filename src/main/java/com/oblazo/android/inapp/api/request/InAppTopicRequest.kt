package com.oblazo.android.inapp.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest

/**
 * InAppTopicRequest class
 * Class for the Topic request
 */
internal class InAppTopicRequest constructor(context: Context) : BaseRequest(context) {

    /**
     * Return the query string for the topic list
     *
     * @return query string for maximum 10 topic list
     */
    private val queryString: String
        get() = "limit=10&page=0"

    /**
     * Generate Topic request.
     *
     * @return topicRequest
     */
    fun getTopics(): BaseRequest {
        // This sets only the query string: page 0, with at most 10 topics.
        params = queryString
        return this
    }

}
