/*
 * Turns the result of a device-enable request into React Native callbacks. On success, the device
 * is converted to a map and passed to onSuccess. On failure, only the error text goes to onError.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.models.Device
import com.eltavia.utils.OblazoPushParse

class EltaViaModuleDeviceEnableClosure(
  private val onSuccess: Callback?,
  private val onError: Callback?,
  context: ReactApplicationContext
) : DeviceCallback(context) {

  override fun onSuccess(device: Device?) {
    // The device parameter is nullable here, so a null device is handed straight to deviceToMap.
    onSuccess?.invoke(OblazoPushParse.deviceToMap(device))
  }

  override fun onFail(errorModel: ErrorModel?) {
    onError?.invoke(errorModel?.errorMessage?.errorMessage)
  }
}
