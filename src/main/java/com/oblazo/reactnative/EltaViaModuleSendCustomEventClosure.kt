/*
 * Reports the result of sending a custom event to React Native. Success calls onSuccess with no
 * arguments, and an error passes its message text to onError.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.EventCallback

class EltaViaModuleSendCustomEventClosure(
  private val onSuccess: Callback?,
  private val onError: Callback?,
  context: ReactApplicationContext
) : EventCallback(context) {

  override fun onSuccess() {
    onSuccess?.invoke()
  }

  override fun onError(errorModel: ErrorModel) {
    onError?.invoke(errorModel.errorMessage.errorMessage)
  }
}
