/*
 * Turns the result of a device-disable request into React Native callbacks. On success, the device
 * is converted to a map and passed to onSuccess. On failure, only the error text goes to onError.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.models.Device
import com.eltavia.utils.OblazoPushParse

class EltaViaModuleDeviceDisableClosure(
  private val onSuccess: Callback?,
  private val onError: Callback?,
  context: ReactApplicationContext
) : DeviceCallback(context) {

  override fun onSuccess(device: Device) {
    onSuccess?.invoke(OblazoPushParse.deviceToMap(device))
  }

  override fun onFail(errorModel: ErrorModel?) {
    // onError is still invoked when errorModel or its message is null, with null as the single
    // argument.
    onError?.invoke(errorModel?.errorMessage?.errorMessage)
  }
}
