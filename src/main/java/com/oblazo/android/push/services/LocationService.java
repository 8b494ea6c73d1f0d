/*
 * Processes location-update intents on an IntentService worker thread, using the same rule as the
 * location broadcast receiver. The newest fix from the LocationResult is compared with the last
 * reported point kept in preferences. When the fix is far enough away, a location event is posted
 * and that point is replaced. Any exception in the handler is caught and printed, so it does not
 * escape the service.
 */
package com.oblazo.android.push.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.api.Client;
import com.oblazo.android.push.api.requests.EventRequest;

public class LocationService extends IntentService {

    private static final String TAG = "LocationService";

    /**
     * Only intents whose action equals this literal are processed; any other action, or a null
     * intent, skips straight to the final preference read.
     */
    public static final String ACTION_LOCATION_UPDATE = "LocationService.Action.LOCATION_UPDATE";

    public LocationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The catch covers every step, so a runtime failure stops only the current intent, and the
        // service goes on to the next queued one.
        try {
            Context context = getApplicationContext();
            Log log = new Log(TAG, context);
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_LOCATION_UPDATE.equals(action)) {
                    LocationResult result = LocationResult.extractResult(intent);
                    int minimumDistance = 100;
                    final float startlatitud;
                    final float startlongitud;
                    Location startPoint;
                    if (result != null) {
                        // As in the receiver, a stored distance of 0 keeps the 100 m default.
                        if (CorePreferenceUtils.getLocationDistance(context) != 0) {
                            minimumDistance = CorePreferenceUtils.getLocationDistance(context);
                        }

                        startlatitud = CorePreferenceUtils.getLocationLatitude(context);
                        startlongitud = CorePreferenceUtils.getLocationLongitude(context);

                        startPoint = new Location("");
                        startPoint.setLatitude(startlatitud);
                        startPoint.setLongitude(startlongitud);

                        Location location = result.getLastLocation();
                        double distance = location.distanceTo(startPoint);
                        // Example: with a stored threshold of 500, a fix 499 m away is skipped and
                        // the reference point stays put; a fix 500 m away posts the event and
                        // moves the point to that fix.
                        if (distance >= minimumDistance) {
                            log.d("Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude()).writeLog();
                            EventRequest eventRequest = new EventRequest(context);
                            eventRequest.setLocation(location.getLatitude(), location.getLongitude());
                            Client.postEventLocation(eventRequest);
                            CorePreferenceUtils.setLocationLatitude(context, (float) location.getLatitude());
                            CorePreferenceUtils.setLocationLongitude(context, (float) location.getLongitude());
                        } else {
                            log.d("Location change is not significant");
                        }
                    }
                }

            }
            CorePreferenceUtils.getLocationEnabled(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
