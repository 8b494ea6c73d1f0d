/*
 * Runs as a foreground IntentService that refreshes the SDK's settings from the backend. onCreate
 * promotes the service to the foreground, and onHandleIntent requests the application
 * configuration. When the configuration arrives, it is applied and the device record is sent back
 * with the default status. A failed request is dropped without logging.
 */
package com.oblazo.android.push.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.oblazo.android.R;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.Configuration;
import com.oblazo.android.push.api.Client;
import com.oblazo.android.push.api.requests.ApplicationRequest;
import com.oblazo.android.push.api.requests.DeviceRequest;
import com.oblazo.android.push.models.DeviceStatus;

import org.json.JSONObject;

public class NightService extends IntentService {

    private static final String TAG = "NightService";

    public NightService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground on every API level, with notification id 1; from Android 8 the
        // notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
        }
        // On Android 8 and later, startForeground must follow the channel creation, because the
        // notification names the channel by the TAG id. On earlier versions NotificationCompat
        // ignores the channel id.
        startForeground(1, new NotificationCompat.Builder(this, TAG).setSmallIcon(R.mipmap.ic_launcher_foreground).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        Log log = new Log(TAG, context);
        log.i("NightService started").writeLog();

        // The configuration is applied only inside onSuccess, so updateConfiguration runs before
        // putDevice and both use the same response object.
        Client.getApplicationAll(new ApplicationRequest(context), new BaseCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                Configuration configuration = new Configuration(object);
                configuration.updateConfiguration(context, true);
                // The raw response object, not the parsed Configuration, is passed to
                // DeviceRequest, and the third argument is null.
                Client.putDevice(new DeviceRequest(context, object),DeviceStatus.STATUS_DEFAULT, null);
            }

            @Override
            public void onFail(ErrorModel error) {
            }
        });
    }
}
