package com.oblazo.android.commons.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Utils for Intents.
 */
public class IntentUtils {


    /**
     * Get the Intent of individual Activity if it is defined, otherwise a launcher Intent
     *
     * @param context   Application context
     * @param className Name of the class
     * @return intent of the individual Activity or a MAIN/LAUNCHER intent
     */
    public static Intent getAppIntent(Context context, String className) {
        // A null, empty or unloadable class name falls back to the MAIN/LAUNCHER intent instead of
        // failing.
        Intent result;
        Class activityClass = getActivityClass(className);
        if (activityClass != null) {
            result = new Intent(context, activityClass);
            // Both branches clear any existing task and start a new one, so the opened screen is
            // alone in a fresh task. NEW_TASK is also needed when starting from a non-Activity
            // context.
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            result = new Intent(Intent.ACTION_MAIN, null);
            result.addCategory(Intent.CATEGORY_LAUNCHER);
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return result;
    }

    /**
     * Get the class of the individual Activity if it is defined, otherwise null
     *
     * @param className Individual Activity
     * @return class of Activity
     */
    private static Class getActivityClass(String className) {
        Class classActivity = null;
        // Lookup failures are printed and swallowed, so the caller only ever sees null.
        if (className != null && !className.equals("")) {
            try {
                classActivity = Class.forName(className);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return classActivity;
    }

    /**
     * Get the phone call Intent
     *
     * @param targetNumber phone number to dial
     * @return the Intent
     */
    public static Intent getCallIntent(String targetNumber) {
        // A null number throws here. ACTION_DIAL only pre-fills the dialer and does not place the
        // call.
        String uriString = "tel:" + targetNumber.trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uriString));
        return intent;
    }

    /**
     * Gets the Google Play Market download Intent
     *
     * @param context Application context
     * @param appId   Application Id
     * @return the Intent
     */
    public static Intent getMarketIntent(Context context, String appId) {
        String urlStore;
        try {
            // getPackageInfo throws when the Play Store package is not installed. The catch then
            // falls back to the web URL for the same app id.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            urlStore = "market://details?id=" + appId;
        } catch (Exception error) {
            urlStore = "https://play.google.com/store/apps/details?id=" + appId;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setData(Uri.parse(urlStore));
        return intent;
    }

    /**
     * Get the url opener Intent
     *
     * @param targetUrl URL to be open
     * @return the Intent
     */
    public static Intent getOpenURLIntent(String targetUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(targetUrl));
        return intent;
    }

    /**
     * From Android 12 (S) every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
     * added there. For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
     * Older versions get the flags unchanged.
     */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Get the Intent for share
     *
     * @param context Application context
     * @param data    information related with the intent
     * @return the Intent
     */
    public static Intent getShareIntent(Context context, String data) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, data);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    /**
     * Get the Intent for opening a pkpass wallet pass
     *
     * @param context   Application context
     * @param applePass URI of the pass
     * @return the Intent
     */
    public static Intent getWalletIntent(Context context, String applePass) {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(applePass), "application/vnd.apple.pkpass");
        // If no activity accepts the pkpass MIME type, setData clears that type so any viewer for
        // the URI can open it.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
            intent.setData(Uri.parse(applePass));
        }
        return intent;
    }
}
