/*
 * Builds the GET query used to fetch an in-app campaign. The constructor reads the device id,
 * external code, device type, location and stored topic list from preferences.
 * getCampaignInAppRequest then puts the in-app id into the path under the "{tag}" key and turns
 * those fields into params. setInAppId must be called before getCampaignInAppRequest, or the path
 * holds null.
 */
package com.oblazo.android.inapp.api.request;

import android.content.Context;
import android.net.Uri;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.Utils;
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class CampaignInAppRequest extends BaseRequest {

    private static final String JSON_DEVICE_ID = "deviceId";
    private static final String JSON_EXTERNAL_CODE = "externalCode";
    private static final String JSON_DEVICE_TYPE = "deviceType";
    private static final String JSON_PLATFORM = "platform";
    private static final String JSON_LATITUDE = "latitude";
    private static final String JSON_LONGITUDE = "longitude";
    private static final String JSON_EXTERNAL_APPS = "externalApps";
    private static final String JSON_TOPICS = "topics";

    private String inAppId;
    private String platform;
    private String deviceType;
    private String deviceId;
    private String externalCode;
    private double latitude;
    private double longitude;
    private String[] externalApps;
    private JSONArray topics;
    private int resource;

    private final String tag = "{tag}";


    public CampaignInAppRequest(Context context) {
        super(context);
        deviceId = CorePreferenceUtils.getDeviceId(context);
        externalCode = CorePreferenceUtils.getExternalId(context);
        platform = "android";
        // The device type is "tablet" when Utils reports a tablet and "mobile" otherwise. It is
        // always sent in the query.
        deviceType = Utils.INSTANCE.isTablet(context) ? "tablet" : "mobile";
        latitude = CorePreferenceUtils.getLocationLatitude(context);
        longitude = CorePreferenceUtils.getLocationLongitude(context);
        try {
            // Topics are stored as a JSON array string. If it is missing, empty or fails to parse,
            // topics stays null, and no topics parameters are sent.
            if (InAppPreferenceUtils.INSTANCE.getInAppTopicList(context) != null && InAppPreferenceUtils.INSTANCE.getInAppTopicList(context).length() > 0) {
                topics = new JSONArray(InAppPreferenceUtils.INSTANCE.getInAppTopicList(context));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the query as key=value pairs, each ending in "&", with platform last and no trailing
     * "&". Example: deviceId "d1", no external code, mobile, latitude 0, longitude 2.5 and topics
     * ["a b"] give "deviceId=d1&deviceType=mobile&longitude=2.5&topics=a+b&platform=android".
     */
    private String createGetCampaignQuery() {
        String bodyQuery = "";
        if (deviceId != null) {
            // deviceId is appended without URL encoding; externalCode and topics are encoded.
            bodyQuery = bodyQuery.concat("deviceId=" + deviceId + "&");
        }
        if (externalCode != null) {
            bodyQuery = bodyQuery.concat("externalCode=" + Uri.encode(externalCode) + "&");
        }
        // Device type
        bodyQuery = bodyQuery.concat("deviceType=" + deviceType + "&");

        // Location
        if (latitude != 0) {
            bodyQuery = bodyQuery.concat("latitude=" + latitude + "&");
        }
        if (longitude != 0) {
            bodyQuery = bodyQuery.concat("longitude=" + longitude + "&");
        }
        // Apps
        if (externalApps != null) {
            bodyQuery = bodyQuery.concat("externalApps=" + Arrays.toString(externalApps) + "&");
        }
        // Topic
        String body = "";
        if (topics != null) {
            if (topics.length() > 0) {
                try {
                    for (int i = 0; i < topics.length(); i++) {
                        // Topic entries that are not strings are skipped. Each string is
                        // form-encoded as UTF-8, so spaces become "+".
                        if (topics.get(i) instanceof String) {
                            body =
                                    body.concat(i + 1 < topics.length() ?
                                            "topics=" + URLEncoder.encode((String) topics.get(i), "UTF-8") + "&" :
                                            "topics=" + URLEncoder.encode((String) topics.get(i), "UTF-8"));
                        }
                    }
                    // If an exception interrupts the topic loop, this line is never reached. The
                    // query then has no topics at all, not a partial list.
                    bodyQuery = bodyQuery.concat(body + "&");
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Platform
        if (platform != null) {
            bodyQuery = bodyQuery.concat("platform=" + platform);
        }

        return bodyQuery;

    }

    private String createQueryDeviceString() {
        return JSON_DEVICE_ID + "=" + deviceId;
    }

    public BaseRequest getCampaignInAppRequest() {
        // Changes this request and returns it. A second call rewrites path and params from the
        // current field values.
        path.put(tag, inAppId);
        params = createGetCampaignQuery();
        return this;
    }


    public void setInAppId(String inAppId) {
        this.inAppId = inAppId;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }
}
