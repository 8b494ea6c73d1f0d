/*
 * Receives either a possibly null push token or a PushErrorModel describing the failure.
 */
package com.oblazo.android.push.callbacks

import com.oblazo.android.push.models.PushErrorModel

abstract class PushTokenCallback {
    abstract fun onSuccess(token:String?)
    abstract fun onError(pushErrorModel: PushErrorModel)
}
