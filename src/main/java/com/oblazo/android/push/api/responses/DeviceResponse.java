/*
 * Handles the reply to a device request, and any 2xx status counts as success. On success it
 * stores the returned device id if the id matches the expected format. It then saves the JSON the
 * device was sent with, if one was given, and reports success; any other status reports a failure.
 * The storing steps run whether or not a callback is set.
 */
package com.oblazo.android.push.api.responses;

import android.content.Context;

import com.oblazo.android.commons.api.responses.BaseResponse;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.push.models.Device;
import com.oblazo.android.push.utils.PushPreferenceUtils;
import com.oblazo.android.push.utils.PushValidations;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceResponse extends BaseResponse {

    /**
     * Null unless the three-argument constructor was used, and saved to push preferences only
     * after a 2xx reply.
     */
    private String deviceJson;

    public DeviceResponse(Context context) {
        this(context, null);
    }

    public DeviceResponse(Context context, BaseCallback callback) {
        super(context, callback);
    }

    /**
     * @param deviceJson the device as sent, stored once the platform accepts it
     */
    public DeviceResponse(Context context, BaseCallback callback, String deviceJson) {
        this(context, callback);
        this.deviceJson = deviceJson;
    }

    @Override
    public void processData(int requestCode, String statusMessage, JSONObject data) {
        super.processData(requestCode, statusMessage, data);
        // The 2xx range is 200 through 299, so a 204 succeeds and a 300 fails.
        if (statusCode >= 200 && statusCode < 300) {
            try {
                // A JSONException while reading the id is only printed. The device JSON is still
                // saved and the callback still gets success.
                String deviceId = Device.Companion.getDeviceIdFromJson(this.data);
                if (PushValidations.isDeviceIdFormat(deviceId)) {
                    CorePreferenceUtils.setDeviceId(context, deviceId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (deviceJson != null) {
                PushPreferenceUtils.Companion.setDeviceJson(context, deviceJson);
            }
            if (callback != null) {
                callback.onSuccess(this.data);
            }
        } else {
            if (callback != null) {
                callback.onFail(ErrorUtils.INSTANCE.showError(statusCode, super.message));
            }
        }
    }
}
