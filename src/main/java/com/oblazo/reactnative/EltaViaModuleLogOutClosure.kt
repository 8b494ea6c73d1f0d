/*
 * Maps the result of a log-out request onto React Native callbacks. Success passes the device,
 * converted to a map, to onSuccess.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.models.Device
import com.eltavia.utils.OblazoPushParse

class EltaViaModuleLogOutClosure(
  private val onSuccess: Callback?,
  private val onError: Callback?,
  context: ReactApplicationContext
) : DeviceCallback(context) {

  override fun onSuccess(device: Device) {
    onSuccess?.invoke(OblazoPushParse.deviceToMap(device))
  }

  override fun onFail(errorModel: ErrorModel?) {
    // Failure passes only the nested message text, and passes null when errorModel is null.
    onError?.invoke(errorModel?.errorMessage?.errorMessage)
  }
}
