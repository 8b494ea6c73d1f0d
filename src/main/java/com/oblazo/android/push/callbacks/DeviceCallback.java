/*
 * Callback base that turns a successful JSON reply into a Device, built with the context given at
 * construction. It routes a PushErrorModel through onError as the error's numeric id, its message
 * text as the title, and its description.
 */
package com.oblazo.android.push.callbacks;

import android.content.Context;

import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.push.models.Device;
import com.oblazo.android.push.models.PushErrorModel;

import org.json.JSONObject;

public abstract class DeviceCallback extends BaseCallback {

    private Context context;

    public DeviceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Device device);

    @Override
    public void onSuccess(JSONObject data) {
        onSuccess(new Device(context, data));
    }

    @Override
    public void onError(int errorCode, String errorTitle, String message) {
        super.onError(errorCode, errorTitle, message);
    }

    public void showError(PushErrorModel error) {
        onError(error.getErrorCode().getErrorId(), error.getErrorMessage().getErrorMessage(), error.getDescriptionMessage());
    }
}
