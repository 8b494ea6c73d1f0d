/*
 * Handles two alarm actions. The first holds a partial wake lock while the SDK log files are
 * rotated, keeping the CPU awake until rotation returns. The second schedules a one-off job for
 * WifiStatusService to run between 30 and 60 seconds later. The two checks are independent, so an
 * unmatched action does nothing.
 */
package com.oblazo.android.push.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.services.WifiStatusService;
import com.oblazo.android.push.utils.FileUtils;

/**
 * This receives alarm events from Android system and handles it internally within the SDK
 */
public class WifiWakeLockReceiver extends BroadcastReceiver {

    private static String TAG = "AlarmReceiver";
    /**
     * Both actions derive from TAG, giving "AlarmReceiver.Action.ALARM" and
     * "AlarmReceiver.Action.NETWORK_ALARM"; senders must use these exact strings.
     */
    public static final String ACTION_ALARM = TAG + ".Action.ALARM";
    public static final String ACTION_NETWORK_ALARM = TAG + ".Action.NETWORK_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        Log log = new Log(TAG, context);
        action = intent.getAction();
        if (ACTION_ALARM.equals(action)) {
            log.i("Intent: action " + intent.getAction());
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may stay off; acquire and
            // release bracket only the rotation call.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);
            wl.acquire();
            FileUtils.logRotation(context);
            log.i( "AlarmReceiver ok");
            wl.release();
        }
        if(ACTION_NETWORK_ALARM.equals((action))){
            ComponentName serviceComponent = new ComponentName(context, WifiStatusService.class);
            // Job id 0 is fixed, so scheduling again replaces any pending job with that id rather
            // than queuing a second one.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setMinimumLatency(30 * 1000);
            builder.setOverrideDeadline(60 * 1000); // maximum delay
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
    }
}
