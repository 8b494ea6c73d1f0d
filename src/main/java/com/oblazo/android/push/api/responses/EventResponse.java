/*
 * Passes the result of an event request to an optional callback. After the base processing, any
 * 2xx status reports the data as success. Any other status reports an ErrorUtils failure built
 * from the status code and message. Nothing is stored.
 */
package com.oblazo.android.push.api.responses;

import android.content.Context;

import com.oblazo.android.commons.api.responses.BaseResponse;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.utils.ErrorUtils;

import org.json.JSONObject;

public class EventResponse extends BaseResponse {

    public EventResponse(Context context, BaseCallback callback) {
        super(context, callback);
    }

    @Override
    public void processData(int requestCode, String statusMessage, JSONObject data) {
        super.processData(requestCode, statusMessage, data);
        if (statusCode >= 200 && statusCode < 300) {
            if (callback != null) {
                callback.onSuccess(this.data);
            }
        } else {
            if (callback != null) {
                callback.onFail(ErrorUtils.INSTANCE.showError(statusCode, message));
            }
        }
    }
}
