/*
 * Models an app the server lists by id, name and Android package name, and builds arrays of them
 * from JSON. createArray keeps only entries whose package is installed on this device.
 * createArrayToPutMethod does the same for object entries but also accepts bare integers as
 * id-only apps. getExternalAppsArrayFromStorage rebuilds the list from the device JSON kept in
 * push preferences.
 */
package com.oblazo.android.push.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.utils.PushPreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalApp {
    private static final String TAG = "[IND]ExternalApps";

    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_ANDROID_CODE = "androidCode";

    private int id;
    private String name;
    private String androidCode;

    public ExternalApp(int id, String name, String androidCode) {
        this.id = id;
        this.name = name;
        this.androidCode = androidCode;
    }

    /**
     * Fields missing from json keep their defaults (0 or null), and a null json gives an empty
     * app. The id may arrive as text such as "42", parsed with Integer.valueOf, or as a number. A
     * JSONException stops parsing but keeps the fields already read.
     */
    public ExternalApp(JSONObject json) {
        if (json != null) {
            try {
                if (json.has(JSON_ID)) {
                    if (json.get(JSON_ID) instanceof String) {
                        id = Integer.valueOf(json.getString(JSON_ID));
                    } else {
                        id = json.getInt(JSON_ID);
                    }
                }
                if (json.has(JSON_NAME)) {
                    name = json.getString(JSON_NAME);
                }
                if (json.has(JSON_ANDROID_CODE)) {
                    androidCode = json.getString(JSON_ANDROID_CODE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries without androidCode are dropped. So are entries whose package the PackageManager
     * cannot find, and each of those logs a warning. For example, three entries, one lacking
     * androidCode and one not installed, yield a one-element array. A non-object entry makes
     * getJSONObject throw a JSONException out of the method. A NullPointerException is printed,
     * and the apps found so far are returned.
     */
    public static ExternalApp[] createArray(Context context, JSONArray jsonArray) throws JSONException {
        Log log = new Log(TAG, context);
        ArrayList<ExternalApp> externalAppsList = new ArrayList<>();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has(JSON_ANDROID_CODE)) {
                        String androidCode = jsonObject.getString(JSON_ANDROID_CODE);
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = context.getPackageManager().getPackageInfo(androidCode, 0);
                        } catch (PackageManager.NameNotFoundException ignored) {
                            log.w("Not found: " + androidCode).writeLog();
                        }
                        if (packageInfo != null) {
                            externalAppsList.add(new ExternalApp(jsonObject));
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The list is copied into an array of exactly its size, so a null or empty input gives a
        // zero-length array rather than null.
        ExternalApp [] externalApps = new ExternalApp[externalAppsList.size()];
        for (int i = 0; i < externalAppsList.size(); i++) {
            externalApps[i] = externalAppsList.get(i);
        }
        return externalApps;
    }

    /**
     * Takes a mixed array. Object entries are filtered by installed package as in createArray, but
     * a missing package logs nothing. Other entries are read with getInt as a bare app id, so [7]
     * gives one app with id 7 and null name and package. Any exception, such as a non-integer
     * plain entry, is logged and ends the loop, and the apps collected up to then are returned.
     */
    public static ExternalApp[] createArrayToPutMethod(Context context, JSONArray jsonArray) throws JSONException {
        Log log = new Log(TAG, context);
        ArrayList<ExternalApp> externalAppsList = new ArrayList<>();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.get(i) instanceof JSONObject) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has(JSON_ANDROID_CODE)) {
                            String androidCode = jsonObject.getString(JSON_ANDROID_CODE);
                            PackageInfo packageInfo = null;
                            try {
                                packageInfo = context.getPackageManager().getPackageInfo(androidCode, 0);
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                            if (packageInfo != null) {
                                externalAppsList.add(new ExternalApp(jsonObject));
                            }
                        }
                    } else {
                        // Plain entries hold only the app id
                        ExternalApp externalApp = new ExternalApp(null);
                        externalApp.id = jsonArray.getInt(i);
                        externalAppsList.add(externalApp);
                    }
                }
            }
        } catch (Exception e) {
            log.w(e.getLocalizedMessage()).writeLog();
            e.printStackTrace();
        }
        ExternalApp [] externalApps = new ExternalApp[externalAppsList.size()];
        for (int i = 0; i < externalAppsList.size(); i++) {
            externalApps[i] = externalAppsList.get(i);
        }
        return externalApps;
    }

    /**
     * Returns null, not an empty array, when no device JSON is stored. Otherwise it returns
     * whatever the Device built from that JSON reports.
     */
    public static ExternalApp[] getExternalAppsArrayFromStorage(Context context) throws JSONException {
        Device device = null;
        if (PushPreferenceUtils.Companion.getDeviceJson(context) != null) {
            device = new Device(context, PushPreferenceUtils.Companion.getDeviceJson(context));
        }
        ExternalApp[] externalApps = null;
        if (device != null) {
            externalApps = device.getExternalApps();
        }
        return externalApps;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAndroidCode() {
        return androidCode;
    }
}
