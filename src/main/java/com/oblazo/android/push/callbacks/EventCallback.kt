/*
 * Adapts BaseCallback's JSON success and failure hooks to a simpler onSuccess and onError pair for
 * event requests.
 */
package com.oblazo.android.push.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.push.models.PushErrorModel
import org.json.JSONObject

abstract class EventCallback(val context: Context) : BaseCallback() {

    abstract fun onError(errorModel: ErrorModel)
    abstract fun onSuccess()

    /**
     * The response JSON is discarded, so subclasses learn only that the call succeeded.
     */
    override fun onSuccess(json: JSONObject) {
        onSuccess()
    }

    override fun onFail(errorModel: ErrorModel) {
        onError(errorModel)
    }

    /**
     * Flattens the model into its error id, message text and description for the three-argument
     * onError.
     */
    open fun showError(pushErrorModel: PushErrorModel) {
        // errorId must be non-null, or the !! throws NullPointerException.
        onError(pushErrorModel.errorCode.errorId!!, pushErrorModel.errorMessage.errorMessage, pushErrorModel.descriptionMessage)
    }
}
