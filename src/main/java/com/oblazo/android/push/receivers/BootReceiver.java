/*
 * Responds to any broadcast, whatever its action, by asking the API client for the application's
 * settings. When they arrive, it builds a Configuration from the response and registers the SDK's
 * services with it. A failed request leaves nothing registered.
 */
package com.oblazo.android.push.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.push.Configuration;
import com.oblazo.android.push.api.Client;
import com.oblazo.android.push.api.requests.ApplicationRequest;
import com.oblazo.android.push.utils.ServiceUtils;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Client.getApplicationAll(new ApplicationRequest(context), new BaseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Configuration configuration = new Configuration(result);
                ServiceUtils.registerServices(context,null,configuration);
            }

            // Failures are dropped without logging, so nothing changes here until a later
            // broadcast repeats the request.
            @Override
            public void onFail(ErrorModel error) {

            }
        });
    }
}
