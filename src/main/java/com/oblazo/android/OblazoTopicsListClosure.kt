/*
 * Wraps a topics callback so that a topic-list result goes through in-app handling when the in-app
 * configuration preference is enabled, and otherwise straight to the caller.
 */
package com.oblazo.android

import android.content.Context

import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.push.callbacks.TopicsCallback
import com.oblazo.android.push.models.Topic

class OblazoTopicsListClosure internal constructor(private val context: Context, private val callback: TopicsCallback?) : TopicsCallback() {
    override fun onSuccess(topics: Array<Topic>?) {
        if (CorePreferenceUtils.isInAppConfigurationEnabled(context)) {
            Oblazo.inAppTopicsList(context, topics = topics, callback)
        } else {
            // A null topic array reaches the caller as an empty array rather than null.
            callback?.onSuccess(topics ?: arrayOf())
        }
    }

    override fun onFail(errorModel: ErrorModel?) {
        if (CorePreferenceUtils.isInAppConfigurationEnabled(context)) {
            // With in-app enabled, a failure is not reported as an error; the in-app list step
            // runs with null topics instead.
            Oblazo.inAppTopicsList(context, null, callback)
        } else {
            callback?.onFail(errorModel)
        }
    }
}
