/*
 * Gets the content URL from in-app JSON through InApp.getPropertiesFromJson. It returns null for a
 * null object and lets JSONException reach the caller.
 */
package com.oblazo.android.inapp.Utils;

import com.oblazo.android.inapp.models.InApp;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUtilContentURL {

    public static String getContentURLFromJson(JSONObject inAppDataJson) throws JSONException {
        String contentURL = null;
        if (inAppDataJson != null) {
            contentURL = InApp.getPropertiesFromJson(inAppDataJson);
        }
        return contentURL;
    }
}
