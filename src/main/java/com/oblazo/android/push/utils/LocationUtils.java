/*
 * Shows the coordinates of a given location in an ongoing notification posted under the fixed id
 * 0, so each call replaces the previous one. From Android O the notification goes to a
 * high-importance channel built by createChannel and registered on every call. Below O the sound,
 * vibration and lights are set on the builder instead.
 */
package com.oblazo.android.push.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.oblazo.android.R;

import java.util.Calendar;

/**
 * Utilerias de localización.
 */
public class LocationUtils {

    /**
     * Used as the channel id, name and description alike.
     */
    private static final String DEFAULT_CHANNEL_ID = "location";

    /**
     * Crea un nuevo Canal
     * @return - Nuevo Canal
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createChannel() {
        NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(DEFAULT_CHANNEL_ID);
        channel.enableLights(true);
        channel.setLightColor(Color.WHITE);
        // Vibration is turned off and the pattern is empty, so notifications in this channel do
        // not vibrate.
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setVibrationPattern(new long[0]);
        return channel;
    }

    /**
     * Mostrar notificación de localización.
     * @param context - Contexto
     * @param location - Localización
     */
    public static void showNotification(Context context, Location location){
        // A null location posts nothing.
        if(location != null) {
            // Get an instance of the Notification manager
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                NotificationCompat.Builder builder;

                // Channels only exist from Android O, so older versions get sound, an empty
                // vibration pattern and lights on the builder itself.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(context, "");
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    builder.setVibrate(new long[0]);

                    // Green light, 300 ms on and 100 ms off.
                    builder.setLights(Color.GREEN, 300, 100);
                } else {
                    // Creating a channel whose id already exists does not add a second one, so
                    // calling this on every notification is allowed.
                    NotificationChannel channel = createChannel();
                    mNotificationManager.createNotificationChannel(channel);
                    builder = new NotificationCompat.Builder(context, channel.getId());
                    builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                }

                builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                builder.setSmallIcon(R.mipmap.ic_launcher_foreground);

                // The title shows the current time when the notification is built, not the time of
                // the location fix.
                builder.setContentTitle("Date: " + Calendar.getInstance().getTime());
                builder.setContentText("Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude());

                // Ongoing and not auto-cancelled, so it stays in the shade until it is cancelled
                // with id 0.
                builder.setAutoCancel(false);
                builder.setOngoing(true);

                mNotificationManager.notify(0, builder.build());
            }
        }
    }
}
