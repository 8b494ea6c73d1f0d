/*
 * Turns an intent carrying a serialized in-app message into a click statistic. It rebuilds the
 * InApp from its JSON extra, optionally replaces its action with one passed separately, and hands
 * the result to EventUtils for sending.
 */
package com.oblazo.android.inapp.services;

import android.app.IntentService;
import android.content.Intent;

import com.oblazo.android.inapp.Utils.EventUtils;
import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppAction;

import org.json.JSONException;

public class StatisticInAppService extends IntentService {

    public static final String EXTRA_INAPP_ID = "StatisticInAppService.EXTRA_INAPP_ID";
    public static final String EXTRA_INAPP_VERSION = "StatisticInAppService.EXTRA_INTENT_VERSION";
    public static final String EXTRA_INTENT_ACTION = "StatisticInAppService.EXTRA_INTENT_ACTION";
    public static final String EXTRA_ACTION = "StatisticInAppService.EXTRA_ACTION";

    private static final String TAG = "StatisticInAppService";

    public StatisticInAppService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Both extras must be present, but the id is only checked for presence; all event data
        // comes from the serialized in-app.
        if (intent.hasExtra(StatisticInAppService.EXTRA_INAPP_ID) && intent.hasExtra(InApp.EXTRA_INAPP)) {
            try {
                InApp inApp = new InApp(this, intent.getStringExtra(InApp.EXTRA_INAPP));
                if (intent.hasExtra(StatisticInAppService.EXTRA_ACTION)) {
                    // Replaces the action parsed from the in-app JSON, so the recorded click
                    // carries the action supplied by the sender of the intent.
                    inApp.getProperties().setAction(new InAppAction(intent.getStringExtra(StatisticInAppService.EXTRA_ACTION)));
                }
                EventUtils.INSTANCE.sendEventClick(getApplicationContext(), inApp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
