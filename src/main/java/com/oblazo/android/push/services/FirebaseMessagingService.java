package com.oblazo.android.push.services;

import android.content.Context;

import com.eltavia.interfaces.OblazoFirebaseInterface;
import com.google.firebase.messaging.RemoteMessage;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.CoreValidations;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.models.DeviceStatus;
import com.oblazo.android.push.models.Push;
import com.oblazo.android.push.models.PushNotification;
import com.oblazo.android.push.utils.PushPreferenceUtils;
import com.oblazo.android.push.utils.PushServiceUtils;
import com.oblazo.android.push.utils.ServiceUtils;
import com.oblazo.reactnative.EltaViaModule;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to get a notification message using Firebase Cloud Messaging.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "[IND][FCM]Message";

    /**
     * Holds the push parsed from the most recent data payload; it is reassigned on each message.
     */
    Push push=null;

    /**
     * This method is called when a notification message is received.
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        Context context = getApplicationContext();
        Log log = new Log(TAG, context);
        log.d("From: " + remoteMessage.getFrom() + "\nTo: " + remoteMessage.getTo()).writeLog();

        Map<String,String> payload = remoteMessage.getData();

        // Only the data map is read; the notification part of the message is ignored.
        if (payload != null) {
            JSONObject json = new JSONObject(payload);
            // Every data message also reaches the React Native module registered at init. In an app
            // without React Native the module's class can't load, and there is no one to tell.
            try {
                OblazoFirebaseInterface listener = EltaViaModule.Companion.getOblazoInterface();
                if (listener != null) listener.onMessageReceived(json);
            } catch (NoClassDefFoundError e) {
            }
            try {
                log.i("Data: "+json.toString(4)).writeLog();
                push = new Push(context, json);
                log.d( "appKey: "+push.getAppKey()).writeLog();
                // A push is shown only when its app key passes validation and equals the stored
                // app key. Pushes for any other key are dropped silently.
                if (push != null && push.getAppKey() != null && (CoreValidations.INSTANCE.isValidated(push.getAppKey()) && push.getAppKey().equals(CorePreferenceUtils.getAppKey(context)))){
                    showNotification(context, push);
                    // The received event is reported only after the notification has been shown.
                    PushServiceUtils.INSTANCE.sendPushEventReceived(context, push);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
    * There are situations where a registration token should be updated. For example: When the app is restored on a new device, or
    * the user uninstalls/reinstalls the app, or when the user clears application data.
    * @param refreshToken Token to be updated.
    */
    @Override
    public void onNewToken(String refreshToken) {
        super.onNewToken(refreshToken);
        try {
            android.util.Log.d(TAG, "Refreshed token: " + refreshToken);
            Context context = getApplicationContext();
            // Re-registers when no token is stored or the new token differs. A null new token
            // triggers registration only if none was stored.
            if (PushPreferenceUtils.Companion.getPushToken(context) == null || (refreshToken != null && !refreshToken.equals(PushPreferenceUtils.Companion.getPushToken(context)))) {
                ServiceUtils.registerPushToken(context, refreshToken,DeviceStatus.STATUS_DEFAULT);
            }
            // The token is stored whether or not registration ran, so the next refresh compares
            // against it.
            PushPreferenceUtils.Companion.setPushToken(context, refreshToken);
            
        } catch(Exception e){
            // Any failure is printed and swallowed, which can leave the stored token unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Show and set the properties for a notification.
     * @param context
     * @param push
     */
    protected void showNotification(Context context, Push push) {
        PushNotification pushNotification = new PushNotification(push);
        pushNotification.showNotification(context);
    }
}
