/*
 * Returns the result of a topic unsubscribe made with string parameters to React Native. On
 * success, topicsToMap converts the returned topics for onSuccess. On failure, onError receives
 * the error text, or null if absent.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.TopicsCallback
import com.oblazo.android.push.models.Topic
import com.eltavia.utils.OblazoPushParse

class EltaViaModuleTopicsUnsubscribeWithStringParamsClosure(
    private val onSuccess: Callback?,
    private val onError: Callback?
) : TopicsCallback() {

  override fun onSuccess(topics: Array<Topic>) {
    onSuccess?.invoke(OblazoPushParse.topicsToMap(topics))
  }

  override fun onFail(errorModel: ErrorModel?) {
    onError?.invoke(errorModel?.errorMessage?.errorMessage)
  }
}
