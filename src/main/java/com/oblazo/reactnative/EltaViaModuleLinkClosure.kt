/*
 * Runs a channel link in two steps. When the DeviceCallback succeeds, its device is ignored and a
 * new OblazoCustomerReactNativePluginModule links the channel with both callbacks, so that call
 * reports the final outcome. A first-step failure sends only the error text to onError.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.models.Device

class EltaViaModuleLinkClosure(
  private val module: EltaViaModule,
  private val channel: Channel,
  private val onSuccess: Callback?,
  private val onError: Callback?,
  context: ReactApplicationContext?
) : DeviceCallback(context) {

  override fun onSuccess(device: Device?) {
    val customerModule = OblazoCustomerReactNativePluginModule(module.reactContext)
    customerModule.link(channel, onSuccess, onError)
  }

  override fun onFail(errorModel: ErrorModel?) {
    onError?.invoke(errorModel?.errorMessage?.errorMessage)
  }
}
