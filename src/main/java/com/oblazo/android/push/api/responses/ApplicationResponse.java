/*
 * Turns the result of an application request into a callback. After the base class processes the
 * reply, only status 200 passes the data to onSuccess. Any other status passes an ErrorUtils
 * failure built from the status code and message.
 */
package com.oblazo.android.push.api.responses;

import android.content.Context;

import com.oblazo.android.commons.api.responses.BaseResponse;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.utils.ErrorUtils;

import org.json.JSONObject;

public class ApplicationResponse extends BaseResponse {

    public ApplicationResponse(Context context) {
        this(context, null);
    }

    public ApplicationResponse(Context context, BaseCallback callback) {
        super(context, callback);
    }

    @Override
    public void processData(int requestCode, String statusMessage, JSONObject data) {
        super.processData(requestCode, statusMessage, data);
        // With no callback there is nobody to notify, so the method stops after the base
        // processing.
        if (callback == null)
            return;
        // Only exactly 200 counts as success here, so a 201 or 204 goes to onFail.
        if (statusCode == 200) {
            callback.onSuccess(this.data);
        } else {
            callback.onFail(ErrorUtils.INSTANCE.showError(statusCode, message));
        }
    }
}
