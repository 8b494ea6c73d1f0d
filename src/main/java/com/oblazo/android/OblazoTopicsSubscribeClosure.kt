/*
 * Finishes a topic subscription once the topics request returns. With the in-app configuration
 * preference enabled, both success and failure go to the in-app subscribe step along with the
 * original topic codes; otherwise the result goes straight to the caller. Failures are logged as
 * warnings first.
 */
package com.oblazo.android

import android.content.Context

import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.push.callbacks.TopicsCallback
import com.oblazo.android.push.models.Topic

class OblazoTopicsSubscribeClosure internal constructor(private val context: Context, private val topicCodes: Array<String>?, private val callback: TopicsCallback?) : TopicsCallback() {
    override fun onSuccess(topics: Array<Topic>?) {
        if (CorePreferenceUtils.isInAppConfigurationEnabled(context)) {
            Oblazo.inAppTopicsSubscribe(context, topicCodeArray = topicCodes, topics = topics, callback)
        } else {
            // Null topics reach the caller as an empty array.
            callback?.onSuccess(topics ?: arrayOf())
        }
    }

    override fun onFail(error: ErrorModel?) {
        Log(Oblazo.TAG, context).w(error?.errorMessage?.errorMessage).writeLog()
        if (CorePreferenceUtils.isInAppConfigurationEnabled(context)) {
            Oblazo.inAppTopicsSubscribe(context, topicCodeArray = topicCodes, topics = null, callback)
        } else {
            // The error is rebuilt by ErrorUtils from its code id and message rather than
            // forwarded as received.
            callback?.onFail(ErrorUtils.showError(error?.errorCode?.errorId, error?.errorMessage?.errorMessage))
        }
    }

}
