/*
 * Builds the JSON bodies for in-app click and print events. Device and external ids come from
 * preferences, and inAppId, version and actionId come from setters. Each builder stores its JSON
 * in body and returns this, ready for the client's post. The platform value is "harmony" when the
 * stored Harmony flag is set and "android" otherwise.
 */
package com.oblazo.android.inapp.api.request;

import android.content.Context;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.utils.CorePreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInAppRequest extends BaseRequest {

    private int inAppId;
    private int actionId;
    private String clickedButton;
    private String externalCode;
    private int version;
    private int lastVersionId;
    private String eventType;

    public EventInAppRequest(Context context) {
        super(context);
        externalCode = CorePreferenceUtils.getExternalId(context);
        CorePreferenceUtils.getDeviceId(context);
    }

    public EventInAppRequest eventPostInAppClickRequest() {
        JSONObject json = new JSONObject();
        try {
            if (CorePreferenceUtils.getDeviceId(context) != null) {
                json.put("deviceId", CorePreferenceUtils.getDeviceId(context));
            }
            if (externalCode != null) {
                json.put("externalCode", externalCode);
            }
            // inAppId and version are primitive ints, so they are sent as 0 if their setters were
            // never called.
            json.put("inAppId", inAppId);
            json.put("version", version);
            // actionId also defaults to 0, so it is sent as 0 unless it is set. Only a negative
            // value, such as -1, leaves the key out.
            if (actionId >= 0) {
                json.put("actionId", actionId);
            }
            json.put("platform", CorePreferenceUtils.getHarmonyEnabled(context) ? "harmony" : "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Replaces any earlier body. After a JSONException, the partly filled object is still used
        // as the body.
        body = json;
        return this;
    }

    /**
     * Same fields as the click body, except that actionId is never included.
     */
    public EventInAppRequest eventPostInAppPrintRequest() {
        JSONObject json = new JSONObject();
        try {
            if (CorePreferenceUtils.getDeviceId(context) != null) {
                json.put("deviceId", CorePreferenceUtils.getDeviceId(context));
            }
            if (externalCode != null) {
                json.put("externalCode", externalCode);
            }
            json.put("inAppId", inAppId);
            json.put("version", version);
            json.put("platform", CorePreferenceUtils.getHarmonyEnabled(context) ? "harmony" : "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = json;
        return this;
    }

    public void setInAppId(int inAppId) {
        this.inAppId = inAppId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLastVersionId(int lastVersionId) {
        this.lastVersionId = lastVersionId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setClickedButton(String clickedButton) {
        this.clickedButton = clickedButton;
    }
}
