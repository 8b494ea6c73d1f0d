package com.oblazo.android.push.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.oblazo.android.R;
import com.oblazo.android.commons.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Android and logs the detected transitions.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitionsIntentService";

    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Any code other than the three listed maps to the generic message.
     */
    private static String geofenceErrorMessages(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofences not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many Geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error";
        }
    }

    private static String getGeofenceTransitionDetails(int geofenceTransition, List<Geofence> triggeringGeofences) {

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        // Request ids are collected in the order the event lists the geofences.
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String statusGeofence;
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            statusGeofence = "Estás cerca de ";
        } else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT){
            statusGeofence = "Has salido de ";
        }else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL){
            statusGeofence = "Llevas 10 minutos dentro de ";
        }else{
            // An unrecognised transition leaves the prefix null, and concatenation renders it as
            // "null". onHandleIntent only calls this for enter, exit and dwell.
            statusGeofence = null;
        }

        String triggeringGeofencesIdsString = TextUtils.join(" y de ", triggeringGeofencesIdsList);

        return statusGeofence
                + triggeringGeofencesIdsString;
    }

    private void sendNotification(String geofenceTransitionDetails ) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a service started from the background must enter the foreground promptly,
        // with a notification on a channel. Notification id 2 differs from the 1 used by
        // NightService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
                startForeground(2, new NotificationCompat.Builder(this, TAG).setSmallIcon(R.mipmap.ic_launcher_foreground).build());
        }
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     *               action which is used to indicate that a transition has occurred.
     *               It determine the transition
     *               and extract the geofence(s)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log log = new Log(TAG, getApplicationContext());
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error events are logged as a platform warning and end handling.
        if (geofencingEvent.hasError()) {
            String errorMessage = geofenceErrorMessages(geofencingEvent.getErrorCode());
            android.util.Log.w("GeofenceServ hasError", errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter, exit and dwell are turned into details; any other value is logged as its raw
        // number.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            String geofenceTransitionDetails = getGeofenceTransitionDetails(geofenceTransition, triggeringGeofences);
            sendNotification(geofenceTransitionDetails);
            android.util.Log.w("SendNotification ", geofenceTransitionDetails);
        } else {
            String geofenceTransitionDetails = String.valueOf(geofenceTransition);
            android.util.Log.w("Error transicion", geofenceTransitionDetails);
        }
    }


}
