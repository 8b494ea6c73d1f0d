/*
 * Provides static network calls for the in-app feature. Each call resolves a base URL, appends an
 * endpoint, and passes the request's query or JSON body to the inherited get or post, with a
 * handler that reports to the caller's callback. Most calls first check the request context with
 * InAppValidations and do nothing if the check fails. getTopics instead reports APPKEY_BAD_REQUEST
 * to its callback. The application config fetch is cached: until a stored sync time passes, it
 * rebuilds the InAppApplication from stored JSON and makes no request.
 */
package com.oblazo.android.inapp.api;

import android.content.Context;

import com.oblazo.android.commons.api.BaseClient;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.DateUtils;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils;
import com.oblazo.android.inapp.Utils.InAppValidations;
import com.oblazo.android.inapp.api.request.CampaignInAppRequest;
import com.oblazo.android.inapp.api.request.EventInAppRequest;
import com.oblazo.android.inapp.api.request.InAppApplicationRequest;
import com.oblazo.android.inapp.api.request.InAppDeviceRequest;
import com.oblazo.android.inapp.api.request.InAppFormRequest;
import com.oblazo.android.inapp.api.request.InAppTopicRequest;
import com.oblazo.android.inapp.api.responses.InAppApplicationResponse;
import com.oblazo.android.inapp.api.responses.InAppDeviceResponse;
import com.oblazo.android.inapp.api.responses.InAppResponse;
import com.oblazo.android.inapp.callbacks.InAppApplicationCallback;
import com.oblazo.android.inapp.callbacks.InAppCallback;
import com.oblazo.android.inapp.callbacks.InAppTopicListCallback;
import com.oblazo.android.inapp.models.InAppApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppClient extends BaseClient {

    private static final String TAG = "[IND]InAppApi.Client";
    private static final String URL_BASE = "https://device-api.inapp-service.example/v1";
    private static final String URL_INAPP_BASE = "https://device-api.inapp-service.example/v2";
    private static final String URL_INAPP = "/inapp";
    private static final String ENDPOINT_CAMPAIGN_INAPP = "/campaign/{tag}";
    private static final String ENDPOINT_EVENT_INAPP = "/event";
    private static final String ENDPOINT_EVENT_INAPP_CLICK = "/event/click";
    private static final String ENDPOINT_EVENT_INAPP_PRINT = "/event/print";
    private static final String ENDPOINT_EVENT_INAPP_FORM = "/event/form";
    private static final String ENDPOINT_DEVICE = "/device";
    private static final String ENDPOINT_APPLICATION = "/application";
    private static final String ENDPOINT_INAPP_TOPICS = "/topic";


    /**
     * Three URL shapes, each based on the API URL stored in preferences when one exists. urlV1
     * swaps every "v2" for "v1" (replaceAll treats "v2" as a regex, and it also matches inside the
     * host). application uses the stored URL unchanged. Any other call appends "/inapp". Example:
     * a stored ".../v2" gives ".../v1", ".../v2" and ".../v2/inapp". Without a stored URL, the
     * built-in constants are used.
     */
    private static String getApiURL(Context context, Boolean urlV1, Boolean application) {
        String uri;
        if (urlV1) {
            uri = InAppPreferenceUtils.INSTANCE.getInAppApiURL(context) != null ? InAppPreferenceUtils.INSTANCE.getInAppApiURL(context).replaceAll("v2", "v1") : URL_BASE;
        } else {
            if (application) {
                // For the application call the URL is used as-is, with no "/inapp" suffix.
                uri = InAppPreferenceUtils.INSTANCE.getInAppApiURL(context) != null ? InAppPreferenceUtils.INSTANCE.getInAppApiURL(context) : URL_INAPP_BASE;
            } else {
                uri = InAppPreferenceUtils.INSTANCE.getInAppApiURL(context) != null ? InAppPreferenceUtils.INSTANCE.getInAppApiURL(context) + URL_INAPP : URL_INAPP_BASE + URL_INAPP;
                if ("/".equals(uri.substring(uri.length() - 1))) {
                    uri = uri.substring(0, uri.length() - 1);
                }
            }

        }

        return uri;
    }

    /**
     * The endpoint keeps the literal "{tag}" placeholder. getCampaignInAppRequest puts the in-app
     * id under that same key in the request's path map. Unlike the other calls, this one skips the
     * InAppValidations check.
     */
    public static void getInAppCampaign(CampaignInAppRequest request, InAppCallback callback) {
        get(getApiURL(request.getContext(), false, false) + ENDPOINT_CAMPAIGN_INAPP, request.getCampaignInAppRequest(),
                new InAppResponse(request.getContext(), callback));
    }

    /**
     * Passes a null response handler, so the result of the print event never reaches any caller.
     */
    public static void postEventPrintRequest(EventInAppRequest request) {
        if (InAppValidations.INSTANCE.isValidFormatRequest(request.getContext())) {
            post(getApiURL(request.getContext(), false, false) + ENDPOINT_EVENT_INAPP_PRINT, request.eventPostInAppPrintRequest(),
                    null);
        }
    }

    public static void getApplicationWithInAppChannel(Context context, InAppApplicationRequest request,
                                                      InAppApplicationCallback callback) {
        if (InAppValidations.INSTANCE.isValidFormatRequest(request.getContext())) {
            // A preference stores the time when the cached config expires. Only this method reads
            // it here, and the network response handler is outside this class.
            String loadCacheTime = CorePreferenceUtils.getConfigV2ServiceSyncTime(context);
            Log log = new Log("[IND]InAppClient.getApplicationWithInAppChannel", context);
            // The server is called when no sync time is stored or the current time is not before
            // it. Otherwise the stored config is reused. Example: with a stored time one hour
            // ahead, the stored JSON is used; once that hour passes, the GET is sent again.
            if (loadCacheTime == null || !DateUtils.INSTANCE.getDateNow().before(DateUtils.INSTANCE.getDate(loadCacheTime))) {
                if (loadCacheTime != null) {
                    log.d("InApp config cache reload on: " + DateUtils.INSTANCE.getDate(loadCacheTime)).writeLog();
                }
                get(getApiURL(request.getContext(), false, true) + ENDPOINT_APPLICATION, request.getApplicationRequest(),
                        new InAppApplicationResponse(request.getContext(), callback));
            } else {
                log.d("InApp config cache reload on: " + DateUtils.INSTANCE.getDate(loadCacheTime)).writeLog();
                try {
                    // If the stored config cannot be parsed, the JSONException is only logged. In
                    // that case the callback receives neither onSuccess nor onFail.
                    JSONObject configV2 = new JSONObject(CorePreferenceUtils.getConfigV2(context));
                    if (callback != null) {
                        callback.onSuccess(new InAppApplication(context, configV2, true));
                    }
                } catch (JSONException ignored) {
                    log.d("Error parsing inapp config v2").writeLog();
                }
            }
        }
    }

    public static void postDevice(InAppDeviceRequest request) {
        if (InAppValidations.INSTANCE.isValidFormatRequest(request.getContext())) {
            // This is the only call that uses the v1 URL form; every other endpoint goes to the v2
            // base.
            post(getApiURL(request.getContext(), true, false) + ENDPOINT_DEVICE, request.postDeviceRequest(),
                    new InAppDeviceResponse(request.getContext(), null));
        }
    }

    public static void postEventForm(InAppFormRequest request) {
        if (InAppValidations.INSTANCE.isValidFormatRequest(request.getContext())) {
            // The response handler gets a null callback, so the outcome of the form post is not
            // reported back.
            post(getApiURL(request.getContext(), false, false) + ENDPOINT_EVENT_INAPP_FORM, request.postForm(),
                    new InAppResponse(request.getContext(), null));
        }
    }

    public static void postEventClickRequest(EventInAppRequest request) {
        if (InAppValidations.INSTANCE.isValidFormatRequest(request.getContext())) {
            // Like the print event, this post has no response handler, so the caller gets no
            // result.
            post(getApiURL(request.getContext(), false, false) + ENDPOINT_EVENT_INAPP_CLICK, request.eventPostInAppClickRequest(),
                    null);
        }
    }


    public static void getTopics(final InAppTopicRequest request, final BaseCallback callback) {
        if (InAppValidations.INSTANCE.isValidFormatRequest(request.getContext())) {
            get(getApiURL(request.getContext(), false, false) + ENDPOINT_INAPP_TOPICS, request.getTopics(), new InAppResponse(request.getContext(), callback));
        } else {
            if (callback != null) {
                // This is the only method here that reports a failed validation to its callback,
                // with APPKEY_BAD_REQUEST and no message.
                callback.onFail(ErrorUtils.INSTANCE.showError(ErrorCode.APPKEY_BAD_REQUEST, null));
            }
        }

    }


}
