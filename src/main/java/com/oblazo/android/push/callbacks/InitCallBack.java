/*
 * Receives the outcome of initialisation and by default only writes log lines: on success the
 * device id and two permission entries, on failure the error, and the device id for a newly
 * registered user. Both error entry points end in the three-argument onErrorInitialized, which
 * does nothing here, so a subclass overrides it to react to errors. Success logging is skipped
 * when the context is null.
 */
package com.oblazo.android.push.callbacks;

import android.content.Context;

import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.models.Device;
import com.oblazo.android.push.models.Permission;
import com.oblazo.android.push.models.PushErrorModel;

public class InitCallBack {

    private static final String TAG = "[IND]initCallBack";

    private Context context;

    public InitCallBack(Context context) {
        this.context = context;
    }

    public void onOblazoInitialized(Permission[] permissions, Device device) {
        if (context != null) {
            Log log = new Log(TAG, context);
            log.d("Device: " + device.getDeviceId()).writeLog();
            // Indexes 0 and 1 are read directly, so the array must hold at least two entries, as
            // Permission.getPermissions returns.
            log.d("" + permissions[0]).writeLog();
            log.d("" + permissions[1]).writeLog();
        }
    }

    public void onErrorInitialized(ErrorModel error) {
        Log log = new Log(TAG, context);
        log.e(error.getErrorCode() + ": " + error.getErrorMessage()).writeLog();
        onErrorInitialized(error.getErrorCode().getErrorId(), error.getErrorMessage().getErrorMessage(), error.getDescriptionMessage());
    }

    public void showError(PushErrorModel error) {
        onErrorInitialized(error.getErrorCode().getErrorId(), error.getErrorMessage().getErrorMessage(), error.getDescriptionMessage());
    }

    public void onErrorInitialized(int errorCode, String errorTitle, String message) {}

    public void onNewUserRegistered(Device device) {
        (new Log(TAG, context))
                .d("onNewUserRegistered: " + device.getDeviceId())
                .writeLog();
    }
}
