/*
 * Holds the fields for the event calls and serializes a different subset of them into the
 * inherited body for each event kind. Callers set the relevant fields, then call one builder. That
 * builder replaces body with a new JSON object and returns this for Client to send. A
 * JSONException inside a builder is printed, and the body keeps only the keys added before it.
 */
package com.oblazo.android.push.api.requests;

import android.content.Context;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.utils.CorePreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event requests sent to the API.
 */
public class EventRequest extends BaseRequest {
    private int applicationId;
    private String deviceId;
    private String sendingId;
    private String campaignId;
    private String pushId;
    /**
     * Sent as is with push events; stays 0 unless setClickedButton is called.
     */
    private int clickedButton = 0;
    private String eventType;
    private JSONObject customData;
    private boolean isPushSecure;
    private String externalId;
    /**
     * A zero in this or the next two fields means absent. postEventPushRequest then omits the key,
     * and a zero journeyStateId makes Client use the v1 push path.
     */
    private int journeyExecution;
    private int cjCurrentStateId;
    private int journeyStateId;

    /**
     * For permission statuses
     */
    private String permissionType;
    /**
     * For location update
     */
    private double latitude;
    private double longitude;
    /**
     * For network updates.
     */
    private String networkSSID;
    private Boolean networkConnected;

    /**
     * Both ids are captured here, so a later preference change is not seen by builders that use
     * these fields.
     */
    public EventRequest(Context context) {
        super(context);
        this.deviceId = CorePreferenceUtils.getDeviceId(context);
        this.externalId = CorePreferenceUtils.getExternalId(context);
    }

    public int getApplicationId() {
        return applicationId;
    }

    public int getJourneyStateId() {
        return journeyStateId;
    }

    public boolean isPushSecure() {
        return isPushSecure;
    }

    public EventRequest postEventLocationRequest() {
        JSONObject postEventLocation = new JSONObject();
        try {
            postEventLocation.put("deviceId", this.deviceId);
            postEventLocation.put("eventType", "update");
            // JSONObject.put rejects NaN or infinite doubles with a JSONException, which leaves
            // the body with only deviceId and eventType.
            postEventLocation.put("latitude", this.latitude);
            postEventLocation.put("longitude", this.longitude);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = postEventLocation;
        return this;
    }

    public EventRequest postEventPermissionRequest() {
        JSONObject postEventPermission = new JSONObject();
        try {
            postEventPermission.put("deviceId", this.deviceId);
            // eventType comes from setEventType here, while the location and visit events always
            // send "update".
            postEventPermission.put("eventType", eventType);
            postEventPermission.put("permissionType", this.permissionType);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = postEventPermission;
        return this;
    }

    public EventRequest postEventPushRequest() {
        JSONObject postEventPush = new JSONObject();
        try {
            postEventPush.put("deviceId", this.deviceId);
            postEventPush.put(
                    "platform",
                    CorePreferenceUtils.getHarmonyEnabled(context)
                            ? "harmony"
                            : "android");
            postEventPush.put("eventType", this.eventType);
            // Reads the external id from preferences again instead of using the field captured at
            // construction.
            postEventPush.put("externalCode", CorePreferenceUtils.getExternalId(context));
            postEventPush.put("sendingId", this.sendingId);
            postEventPush.put("campaignId", this.campaignId);
            postEventPush.put("pushId", this.pushId);
            postEventPush.put("clickedButton", this.clickedButton);
            if (this.journeyStateId != 0) {
                postEventPush.put("journeyStateId", this.journeyStateId);
            }
            if (this.journeyExecution != 0) {
                postEventPush.put("journeyExecution", this.journeyExecution);
            }
            if (this.cjCurrentStateId != 0) {
                postEventPush.put("cjCurrentStateId", this.cjCurrentStateId);
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = postEventPush;
        return this;
    }

    public EventRequest postEventVisitRequest() {
        JSONObject postEventVisit = new JSONObject();
        try {
            postEventVisit.put("deviceId", this.deviceId);
            postEventVisit.put("eventType", "update");
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = postEventVisit;
        return this;
    }

    public EventRequest sendEventCustomRequest() {
        JSONObject sendEventCustom = new JSONObject();
        try {
            sendEventCustom.put("deviceId", this.deviceId);
            sendEventCustom.put("eventType", this.eventType);
            // org.json's put with a null value removes the key, so a null customData leaves no
            // customData entry.
            sendEventCustom.put("customData", this.customData);
            // Both a null id and the literal text "null" leave out externalCode.
            if (externalId != null && !externalId.equals("null")) {
                sendEventCustom.put("externalCode", this.externalId);
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = sendEventCustom;
        return this;
    }

    public EventRequest sendEventNetworkRequest() {
        JSONObject sendEventNetworkRequest = new JSONObject();
        try {
            sendEventNetworkRequest.put("deviceId", this.deviceId);
            sendEventNetworkRequest.put("eventType", this.eventType);
            // A null Boolean drops wifiConnected the same way, and a null SSID drops wifiSSID.
            sendEventNetworkRequest.put("wifiConnected", this.networkConnected);
            sendEventNetworkRequest.put("wifiSSID", this.networkSSID);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = sendEventNetworkRequest;
        return this;
    }

    public EventRequest sendEventPushReceivedRequest() {
        JSONObject sendEventPushReceived = new JSONObject();
        try {
            sendEventPushReceived.put("deviceId", this.deviceId);
            sendEventPushReceived.put(
                    "platform",
                    CorePreferenceUtils.getHarmonyEnabled(context)
                            ? "harmony"
                            : "android");
            // applicationId is sent as 0 unless setApplicationId was called; eventType is always
            // "received", whatever setEventType held.
            sendEventPushReceived.put("applicationId", this.applicationId);
            sendEventPushReceived.put("pushId", this.pushId);
            sendEventPushReceived.put("isPushSecure", this.isPushSecure);
            sendEventPushReceived.put("eventType", "received");
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        this.body = sendEventPushReceived;
        return this;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCjCurrentStateId(int cjCurrentStateId) {
        this.cjCurrentStateId = cjCurrentStateId;
    }

    public void setClickedButton(int clickedButton) {
        this.clickedButton = clickedButton;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    /**
     * Event type sent with the request.
     *
     * @param eventType String with constant type.
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setJourneyExecution(int journeyExecution) {
        this.journeyExecution = journeyExecution;
    }

    /**
     * Besides the body, this value also steers Client.postEventPush between the v2 click route and
     * the v1 push route.
     */
    public void setJourneyStateId(int journeyStateId) {
        this.journeyStateId = journeyStateId;
    }

    /**
     * Location update
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Network fields
     */
    public void setNetworkConnected(Boolean isNetworkConnected) {
        this.networkConnected = isNetworkConnected;
    }

    public void setNetworkSSID(String networkSSID) {
        this.networkSSID = networkSSID;
    }

    /**
     * permission type.
     */
    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setPushSecure(boolean pushSecure) {
        isPushSecure = pushSecure;
    }

    public void setSendingId(String sendingId) {
        this.sendingId = sendingId;
    }
}
