/*
 * Invisible trampoline activity. It records push statistics for the intent that launched it,
 * starts the wrapped target intent when one is present, and finishes inside onCreate, so no screen
 * is ever shown. If the target cannot be resolved, it opens the app's launcher activity instead.
 */
package com.oblazo.android.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.services.StatisticService;
import com.oblazo.android.push.utils.ServiceUtils;

public class HiddenActivity extends AppCompatActivity {
    private static final String TAG = "HiddenActivity";

    private Log log = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log = new Log(TAG, this);
        Intent intent = this.getIntent();

        if (intent != null) {
            // Statistics and forwarding happen only when both the app key and the push id are
            // present; otherwise the activity just closes.
            if (intent.hasExtra(StatisticService.EXTRA_APP_KEY) && intent.hasExtra(StatisticService.EXTRA_PUSH_ID)) {
                ServiceUtils.registerStatistics(getApplicationContext(), intent);
                if (intent.hasExtra(StatisticService.EXTRA_INTENT_ACTION)) {
                    onHandleIntentAction(intent.getParcelableExtra(StatisticService.EXTRA_INTENT_ACTION));
                }
            }
        }

        // Reached on every path, including a null intent, so the activity never stays open.
        finish();
    }

    protected void onHandleIntentAction(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Context context = getApplicationContext();
            // Fallback to the app's own launcher entry; if the package has none, nothing is
            // started.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(launchIntent);
            }
        }

    }

}
