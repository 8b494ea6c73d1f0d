/*
 * Handles location-update broadcasts and reports significant moves to the backend. First it checks
 * that the intent exists, that the stored app key validates and that a device id is stored. When
 * the getHarmonyEnabled preference is on, it hands the intent to a helper class looked up and
 * invoked by reflection. Otherwise it extracts the location result and measures the newest fix
 * against the last reported point kept in preferences. If the distance reaches the threshold, it
 * posts a location event and moves that point.
 */
package com.oblazo.android.push.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.CoreValidations;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.commons.utils.Utils;
import com.oblazo.android.push.api.Client;
import com.oblazo.android.push.api.requests.EventRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This receives location updates from Android system and handles it internally within the SDK.
 */
public class LocationReceiver extends BroadcastReceiver {

    /**
     * The action is a literal string; location updates must be delivered with exactly this action
     * to be processed.
     */
    public static final String ACTION_LOCATION_UPDATE = "LocationReceiver.Action.LOCATION_UPDATE";
    private static final String TAG = "LocationReceiver";

    /**
     * LocationReceiver constructor (does nothing).
     */
    public LocationReceiver() { }

    /**
     * Captura la localización.
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Class hmsServiceUtils;
        Log log = new Log(TAG, context);

        // These checks run before getAction(), so a null intent returns here.
        if (intent == null  || !CoreValidations.INSTANCE.isValidated(CorePreferenceUtils.getAppKey(context)) || CorePreferenceUtils.getDeviceId(context) == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOCATION_UPDATE.equals(action)) {
            if(CorePreferenceUtils.getHarmonyEnabled(context)){
                try {
                    // A null result from isImplementedClass is logged as a setup error rather than
                    // thrown.
                    hmsServiceUtils = Utils.INSTANCE.isImplementedClass("com.oblazo.android.hms.utils.HMSServiceUtils");
                    if(hmsServiceUtils != null){
                        // The method is looked up by name and the exact parameter types (Context,
                        // Intent, boolean). A change to that signature surfaces as
                        // NoSuchMethodException in the catch below.
                        Method locationHarmony = hmsServiceUtils.getDeclaredMethod("locationHarmony", Context.class, Intent.class, boolean.class);
                        locationHarmony.invoke(hmsServiceUtils, context, intent, false);
                    } else {
                        log.e("HMS is not implemented correctly: hmsServiceUtils is not found").writeLog();
                    }
                    
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    // A missing or failing reflected method is logged; no location is processed on
                    // this path.
                    e.printStackTrace();
                    log.e("HMS location failed: " + e).writeLog();
                }
            } else {
                // extractResult returns null when the intent carries no LocationResult, and then
                // nothing is reported.
                LocationResult result = LocationResult.extractResult(intent);
                int minimumDistance = 100;
                final float startlatitud;
                final float startlongitud;
                Location startPoint;
                if (result != null) {
                    // A stored distance of 0 keeps the 100 m default; any other stored value, for
                    // example 250, replaces it.
                    if(CorePreferenceUtils.getLocationDistance(context) != 0){
                        minimumDistance = CorePreferenceUtils.getLocationDistance(context);
                    }

                    // The reference point is held in preferences as floats, so its coordinates are
                    // rounded to float precision, about 7 significant digits, before the distance
                    // is measured.
                    startlatitud = CorePreferenceUtils.getLocationLatitude(context);
                    startlongitud = CorePreferenceUtils.getLocationLongitude(context);

                    startPoint =  new Location("");
                    startPoint.setLatitude(startlatitud);
                    startPoint.setLongitude(startlongitud);

                    Location location = result.getLastLocation();
                    // distanceTo returns meters, so with the default threshold a fix 99 m from the
                    // stored point is ignored, while one at 100 m or more is reported.
                    double distance = location.distanceTo(startPoint);
                    if (distance >= minimumDistance) {
                        log.d("Latitude: "+location.getLatitude() + " Longitude: "+location.getLongitude()).writeLog();

                        EventRequest eventRequest = new EventRequest(context);
                        eventRequest.setLocation(location.getLatitude(), location.getLongitude());
                        Client.postEventLocation(eventRequest);
                        // The stored point moves only when an event is sent, so distance
                        // accumulates from the last reported fix: three 40 m steps in a line
                        // trigger on the third.
                        CorePreferenceUtils.setLocationLatitude(context, (float)location.getLatitude());
                        CorePreferenceUtils.setLocationLongitude(context, (float)location.getLongitude());

                    } else {
                        log.d("Location change is not significant").writeLog();
                    }
                }
            }            

            CorePreferenceUtils.getLocationEnabled(context);
        }
    }
}
