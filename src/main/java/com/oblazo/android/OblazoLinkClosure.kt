/*
 * Bridges a device operation to customer linking: when the device callback succeeds, the channel
 * is linked through CustomerOblazo with the caller's callback, and on failure the error goes
 * straight to that callback and no link is attempted.
 */
package com.oblazo.android

import android.content.Context

import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.customer.CustomerOblazo
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.models.Device

class OblazoLinkClosure internal constructor(
    private val context: Context,
    private val channel: Channel,
    private val callback: CustomerCallback?
    ) : DeviceCallback(context) {
    override fun onFail(errorModel: ErrorModel?) {
        callback?.onError(errorModel)
    }

    override fun onSuccess(device: Device) {
        CustomerOblazo.link(context, channel, callback)
    }
}
