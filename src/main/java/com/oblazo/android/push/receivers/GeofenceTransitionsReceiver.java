/*
 * Turns geofence transition broadcasts into local notifications. onReceive acts only on this
 * receiver's own action and lets the location library decode the event. On an error code it logs
 * and stops. For enter, exit or dwell transitions it builds a sentence naming the triggering
 * geofence ids. That sentence becomes the body of a push payload assembled in code, which is
 * parsed into a Push and shown through PushNotification, then logged.
 */
package com.oblazo.android.push.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.models.Push;
import com.oblazo.android.push.models.PushNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This receives geofence transition events from Android system and handles it internally within the SDK.
 */
public class GeofenceTransitionsReceiver extends BroadcastReceiver {

    /**
     * static values.
     */
    private static String TAG = "GeofenceTransitionsReceiver";
    /**
     * Built from TAG when the class initialises, so it reads
     * "GeofenceTransitionsReceiver.Action.GEOFENCE". Intents delivered here must carry exactly
     * this action or onReceive ignores them.
     */
    public static final String ACTION_GEOFENCE = TAG + ".Action.GEOFENCE";

    /**
     * GeofenceTransitionsReceiver constructor (does nothing).
     */
    public GeofenceTransitionsReceiver() {
        //Does nothing
    }

    /**
     * Maps a geofence error code to a readable message.
     * @param errorCode
     */
    private static String geofenceErrorMessages(int errorCode) {
        // Only the three listed status codes get a specific text; any other code falls to "Unknown
        // error".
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

    /**
     * Get transition details.
     * @param geofenceTransition
     * @param triggeringGeofences
     */
    private static String getGeofenceTransitionDetails(int geofenceTransition, List<Geofence> triggeringGeofences) {

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        // Request ids are collected in the order the event lists the geofences, and that order
        // carries into the joined text.
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String statusGeofence;
        // The prefix depends only on the transition type. onReceive passes only enter, exit or
        // dwell, so the null branch is not reached from there.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            statusGeofence = "Estás cerca de ";
        } else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT){
            statusGeofence = "Has salido de ";
        }else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL){
            statusGeofence = "Llevas 10 minutos dentro de ";
        }else{
            statusGeofence = null;
        }

        // With ids "A" and "B" and an enter transition, the result is the enter prefix followed by
        // "A y de B". A single id is used without the separator.
        String triggeringGeofencesIdsString = TextUtils.join(" y de ", triggeringGeofencesIdsList);

        return statusGeofence
                + triggeringGeofencesIdsString;
    }

    /**
     * Send a notification.
     * @param geofenceTransitionDetails
     * @param context
     */
    private void sendNotification(String geofenceTransitionDetails , Context context) {
        // A JSONException anywhere in this block skips the notification and only prints the stack
        // trace.
        try {
            JSONObject object;
            Push notification;
            // Math.random() lies in [0, 1), so the id falls in 1..100; for example, 0.537 gives
            // (int)54.7 = 54.
            int id = (int)(Math.random() * 100 + 1);

            // The details go through JSONObject.quote, so quotes or backslashes in geofence ids
            // keep the document parseable. A period is appended to end the sentence, and the
            // remaining fields are fixed in code.
            object = new JSONObject("{\n" +
                    "    \"appKey\": \"1234\",\n" +
                    "    \"id\": "+ id+",\n" +
                    "    \"title\": \"Acmepush te vigila\",\n" +
                    "    \"body\": "+ JSONObject.quote(geofenceTransitionDetails + ".") +",\n" +
                    "    \"action\": {\n" +
                    "        \"destroy\": \"true\",\n" +
                    "        \"type\": \"url\",\n" +
                    "        \"url\": \"https://acmepush.example\"\n" +
                    "    }\n" +
                    "}");

            notification = new Push(object);
            PushNotification pushNotification = new PushNotification(notification);
            pushNotification.showNotification(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Function receiver to detect geofence event.
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() may return null; the comparison below puts the constant first, so a null
        // action simply fails the test.
        String action = intent.getAction();

        if (ACTION_GEOFENCE.equals(action)) {
            Log log = new Log(TAG, context);
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // On an error the event carries no usable transition, so the text from
            // geofenceErrorMessages is logged with the general error id and processing stops.
            if (geofencingEvent.hasError()) {
                String errorMessage = geofenceErrorMessages(geofencingEvent.getErrorCode());
                log.e(ErrorCode.GENERAL_ERROR.getErrorId()+ ": Geofence Onreceive" + errorMessage).writeLog();
                return;
            }

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                String geofenceTransitionDetails = getGeofenceTransitionDetails(geofenceTransition, triggeringGeofences);

                // The notification is shown before the debug entry is written, so the log line
                // appears only if sendNotification returns normally.
                sendNotification(geofenceTransitionDetails, context);
                log.d("Geofence SendNotification " + geofenceTransitionDetails).writeLog();
            } else {
                // Any other transition value is only logged as a warning with its numeric value;
                // no notification is shown.
                log.w("Geofence Error: " + String.valueOf(geofenceTransition)).writeLog();
            }
        }
    }
}
