/*
 * Finishes a topic unsubscription once the topics request returns. If the in-app configuration
 * preference is enabled, success and failure both go to the in-app unsubscribe step with the
 * original topic codes; otherwise the caller gets the result directly. Every failure is logged as
 * a warning before routing.
 */
package com.oblazo.android

import android.content.Context

import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.push.callbacks.TopicsCallback
import com.oblazo.android.push.models.Topic

class OblazoTopicsUnsubscribeClosure internal constructor(private val context: Context, private val topicCodes: Array<String>?, private val callback: TopicsCallback?) : TopicsCallback() {
    override fun onSuccess(topics: Array<Topic>?) {
        if (CorePreferenceUtils.isInAppConfigurationEnabled(context)) {
            Oblazo.inAppTopicsUnsubscribe(context, topicCodeArray = topicCodes, topics = topics, callback)
        } else {
            // A null topic array is replaced with an empty one for the caller.
            callback?.onSuccess(topics ?: arrayOf())
        }
    }

    override fun onFail(error: ErrorModel?) {
        Log(Oblazo.TAG, context).w(error?.errorMessage?.errorMessage).writeLog()
        if (CorePreferenceUtils.isInAppConfigurationEnabled(context)) {
            Oblazo.inAppTopicsUnsubscribe(context, topicCodeArray = topicCodes, topics = null, callback)
        } else {
            // The caller gets an error rebuilt by ErrorUtils from the code id and message, not the
            // received object.
            callback?.onFail(ErrorUtils.showError(error?.errorCode?.errorId, error?.errorMessage?.errorMessage))
        }
    }

}
