/*
 * Bridges a device operation to customer unlinking: when the device callback succeeds, the channel
 * is unlinked through CustomerOblazo with the caller's callback, and on failure the error goes
 * straight to that callback with no unlink.
 */
package com.oblazo.android

import android.content.Context

import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.customer.CustomerOblazo
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.models.Device

class OblazoUnlinkClosure internal constructor(
    private val context: Context,
    private val channel: Channel,
    private val callback: CustomerCallback?
) : DeviceCallback(context) {
    override fun onFail(errorModel: ErrorModel?) {
        callback?.onError(errorModel)
    }

    override fun onSuccess(device: Device) {
        CustomerOblazo.unlink(context, channel, callback)
    }
}
