/*
 * Forwards a push-token request to React Native. The token goes to onSuccess unchanged, and a
 * failure's nested error message goes to onError.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.oblazo.android.push.callbacks.PushTokenCallback
import com.oblazo.android.push.models.PushErrorModel

/**
 * The constructor takes onError before onSuccess, the reverse of the sibling closures.
 */
class EltaViaModuleGetTokenClosure(
    private val onError: Callback?,
    private val onSuccess: Callback?
) : PushTokenCallback() {

  override fun onError(pushErrorModel: PushErrorModel) {
    onError?.invoke(pushErrorModel.errorMessage.errorMessage)
  }

  override fun onSuccess(token: String?) {
    onSuccess?.invoke(token)
  }
}
