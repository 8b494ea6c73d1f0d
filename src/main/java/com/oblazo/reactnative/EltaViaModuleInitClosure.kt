/*
 * Receives the push SDK's initialization results for EltaViaModule. Successful initialization and
 * new-user registration both map the device and store the module in the static
 * EltaViaModule.oblazoInterface. Initialization replies through a callback, while registration
 * emits an event. A cast-to-Activity failure starts a permission request instead of reporting an
 * error.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.callbacks.InitCallBack
import com.oblazo.android.push.models.Device
import com.oblazo.android.push.models.Permission
import com.eltavia.utils.OblazoPushParse
import com.eltavia.utils.RNServiceUtils
import java.util.concurrent.atomic.AtomicReference

class EltaViaModuleInitClosure(
  private val context: ReactApplicationContext,
  private val module: EltaViaModule,
  private val onOblazoInitialized: Callback?,
  private val isLocationRequest: AtomicReference<Boolean?>,
  private val onError: Callback?
) : InitCallBack(context) {

  override fun onOblazoInitialized(permissions: Array<Permission>?, device: Device?) {
    val map = OblazoPushParse.deviceToMap(device)
    EltaViaModule.oblazoInterface = module
    onOblazoInitialized?.let { it(map) }
  }

  override fun onNewUserRegistered(device: Device?) {
    val map = OblazoPushParse.deviceToMap(device)
    EltaViaModule.oblazoInterface = module
    // JavaScript listeners must subscribe to the exact event name onNewUserRegistered.
    context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("onNewUserRegistered", map)
  }

  override fun onErrorInitialized(errorModel: ErrorModel?) {
    errorModel?.descriptionMessage?.let {
      if (it.contains("ReactApplicationContext cannot be cast to android.app.Activity")) {
        RNServiceUtils.requestForPermissions(module.reactContext, isLocationRequest.get() == true)
        return
      }
    }
    // Reached for every other error, including a null errorModel or a null description.
    onError?.invoke(errorModel?.descriptionMessage)
  }
}
