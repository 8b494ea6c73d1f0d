/*
 * Turns a server reply into exactly one callback event, or none when no callback is set. After the
 * base class processes the reply, a 2xx status with a non-empty data object goes to onSuccess. A
 * 2xx with an empty object goes to onError as a missing campaign, and any other status goes to
 * onFail.
 */
package com.oblazo.android.inapp.api.responses;

import android.content.Context;

import com.oblazo.android.commons.api.responses.BaseResponse;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.inapp.callbacks.InAppTopicListCallback;
import com.oblazo.android.inapp.models.InAppErrorCode;
import com.oblazo.android.inapp.models.InAppErrorMessage;

import org.json.JSONObject;

/**
 * The Class InAppResponse.
 *
 */
public class InAppResponse extends BaseResponse {

    /**
     * Constructor for InAppResponse with callback.
     * @param context - The app context.
     * @param callback - The callback.
     */
    public InAppResponse(Context context, BaseCallback callback) {
        super(context, callback);
    }
    public InAppResponse(Context context, InAppTopicListCallback callback) {
        super(context, callback);
    }
    /**
     * Process the data response.
     * @param statusCode - The status code.
     * @param message - The message.
     * @param data - The data.
     */
    @Override
    public void processData(int statusCode, String message, JSONObject data){
        // The checks below read the statusCode, data and message fields, not the parameters, so
        // they see whatever values the base call leaves there.
        super.processData(statusCode, message, data);
        // Success covers 200 through 299 inclusive; for example 204 passes, while 300 or 404 go to
        // onFail.
        if (this.statusCode >= 200 && this.statusCode < 300) {
            // An empty JSONObject prints as "{}", so a 200 reply with no fields is reported as an
            // error rather than a success.
            if (this.data.toString().equals("{}")) {
                if (this.callback != null) {
                    this.callback.onError(
                            InAppErrorCode.INAPP_CAMPAIGN_NOT_EXIST.getErrorId(),
                            InAppErrorMessage.INAPP_CAMPAIGN_NOT_EXIST.getErrorMessage(),
                            this.message);
                }
            } else {
                if (this.callback != null) {
                    this.callback.onSuccess(this.data);
                }
            }
        } else {
            if (this.callback != null) {
                this.callback.onFail(ErrorUtils.INSTANCE.showError(this.statusCode, this.message));
            }
        }
    }
}
