/*
 * Sends the SDK's device, topic, application and event calls to the backend through the inherited
 * get, post, put and delete helpers. Each public method first runs a format validation on the
 * request's context. It then joins the resolved base URL with an endpoint path and passes a
 * request object, whose builder fills params and body, plus a response handler wrapping the
 * caller's callback. When validation fails, methods taking a callback report APPKEY_BAD_REQUEST to
 * it, and the event-only methods send nothing. putDevice also checks stored device state and may
 * answer from stored data without any request.
 */
package com.oblazo.android.push.api;

import android.content.Context;

import com.oblazo.android.commons.api.BaseClient;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.CoreValidations;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Utils;
import com.oblazo.android.push.api.requests.ApplicationRequest;
import com.oblazo.android.push.api.requests.DeviceRequest;
import com.oblazo.android.push.api.requests.EventRequest;
import com.oblazo.android.push.api.responses.ApplicationResponse;
import com.oblazo.android.push.api.responses.DeviceResponse;
import com.oblazo.android.push.api.responses.EventResponse;
import com.oblazo.android.push.models.Device;
import com.oblazo.android.push.utils.PushPreferenceUtils;
import com.oblazo.android.push.utils.PushServiceUtils;
import com.oblazo.android.push.utils.PushValidations;

import org.json.JSONException;

/**
 * API Client for the SDK requests.
 */

public class Client extends BaseClient {
    private static final String TAG = "[IND]api.Client";
    /**
     * Fallback base used when no API URL is stored in preferences; endpoints are appended to
     * whatever getApiURL resolves.
     */
    private static final String URL_BASE = "https://device-api.oblazo.com/v1";
    private static final String ENDPOINT_APPLICATION = "/application";
    private static final String ENDPOINT_APPLICATION_ALL = ENDPOINT_APPLICATION + "/all";
    private static final String ENDPOINT_DEVICE = "/device";
    private static final String ENDPOINT_DEVICE_TOPICS = ENDPOINT_DEVICE + "/topics";
    private static final String ENDPOINT_EVENT = "/event";
    private static final String ENDPOINT_EVENT_CLICK = ENDPOINT_EVENT + "/click";
    private static final String ENDPOINT_EVENT_CUSTOM = ENDPOINT_EVENT + "/custom";
    private static final String ENDPOINT_EVENT_LOCATION = ENDPOINT_EVENT + "/location";
    private static final String ENDPOINT_EVENT_NETWORK = ENDPOINT_EVENT + "/network";
    private static final String ENDPOINT_EVENT_PERMISSION = ENDPOINT_EVENT + "/permission";
    private static final String ENDPOINT_EVENT_PUSH = ENDPOINT_EVENT + "/push";
    private static final String ENDPOINT_EVENT_VISIT = ENDPOINT_EVENT + "/visit";
    private static final String ENDPOINT_PUSH = "/push";
    /**
     * Despite the name, this resolves to "/event/received" and is only used after ENDPOINT_PUSH,
     * giving "/push/event/received".
     */
    private static final String ENDPOINT_RECEIVED = ENDPOINT_EVENT + "/received";

    /**
     * Returns the stored API URL if one exists, otherwise the default. It removes one trailing
     * slash, so appending an endpoint that starts with "/" gives no double slash.
     */
    private static String getApiURL(Context context) {
        String apiUrl;
        if (CorePreferenceUtils.getApiURL(context) != null) {
            apiUrl = CorePreferenceUtils.getApiURL(context);
        } else {
            apiUrl = URL_BASE;
        }
        // Only one character is stripped: "…/v1/" becomes "…/v1", but a base ending in "//" keeps
        // one slash.
        if ("/".equals(apiUrl.substring(apiUrl.length() - 1))) {
            apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
        }
        return apiUrl;
    }

    /**
     * Request to server to delete the device topics.
     *
     * @param callback Body response.
     */
    public static void deleteDeviceTopics(DeviceRequest deviceRequest, BaseCallback callback) {
        // On failed validation no request is made, and the failure reaches the caller only through
        // the callback, so a null callback makes the call do nothing visible; the other
        // callback-taking methods follow the same pattern.
        if (PushValidations.INSTANCE.isValidFormatRequest(deviceRequest.getContext())) {
            delete(getApiURL(deviceRequest.getContext()) + ENDPOINT_DEVICE_TOPICS,
                    deviceRequest.deleteDeviceTopics(),
                    new DeviceResponse(deviceRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Request to server to get all the applications.
     *
     * @param callback Body response.
     */
    public static void getApplicationAll(ApplicationRequest applicationRequest, BaseCallback callback) {
        // Uses the commons app key format check rather than the push validation used by most
        // device calls; the params select the harmony or android platform.
        if (CoreValidations.isAppKeyFormat(applicationRequest.getContext())) {
            get(getApiURL(applicationRequest.getContext()) + ENDPOINT_APPLICATION_ALL,
                    applicationRequest.getApplicationRequest(),
                    new ApplicationResponse(applicationRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Fetches the device by deviceId in the query string; getDeviceRequest also fills a JSON body
     * with the device fields.
     */
    public static void getDevice(DeviceRequest deviceRequest, BaseCallback callback) {
        if (PushValidations.INSTANCE.isValidFormatRequest(deviceRequest.getContext())) {
            get(getApiURL(deviceRequest.getContext()) + ENDPOINT_DEVICE,
                    deviceRequest.getDeviceRequest(),
                    new DeviceResponse(deviceRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Request to server to get the Device Topics
     *
     * @param callback Body response.
     */
    public static void getDeviceTopics(DeviceRequest deviceRequest, BaseCallback callback) {
        if (PushValidations.INSTANCE.isValidFormatRequest(deviceRequest.getContext())) {
            get(getApiURL(deviceRequest.getContext()) + ENDPOINT_DEVICE_TOPICS,
                    deviceRequest.getDeviceTopics(),
                    new DeviceResponse(deviceRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Arguments are evaluated left to right, so postDeviceRequest clears the device's push token
     * before getDevice().toString() runs. The response handler therefore gets the device JSON
     * without a token.
     */
    public static void postDevice(DeviceRequest deviceRequest, BaseCallback callback) {
        if (CoreValidations.isAppKeyFormat(deviceRequest.getContext())) {
            post(getApiURL(deviceRequest.getContext()) + ENDPOINT_DEVICE,
                    deviceRequest.postDeviceRequest(),
                    new DeviceResponse(deviceRequest.getContext(), callback, deviceRequest.getDevice().toString()));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Request to server to register the device topics
     *
     * @param callback Body response.
     */
    public static void postDeviceTopics(DeviceRequest deviceRequest, BaseCallback callback) {
        // The topics array must be set on the request with setTopics beforehand; the topics travel
        // in the body and the deviceId in the query string.
        if (PushValidations.INSTANCE.isValidFormatRequest(deviceRequest.getContext())) {
            post(getApiURL(deviceRequest.getContext()) + ENDPOINT_DEVICE_TOPICS,
                    deviceRequest.postDeviceTopics(),
                    new DeviceResponse(deviceRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Fire-and-forget: no response handler is attached, and nothing is reported when validation
     * fails.
     */
    public static void postEventLocation(EventRequest dataRequest) {
        if (PushValidations.INSTANCE.isValidFormatRequest(dataRequest.getContext())) {
            post(getApiURL(dataRequest.getContext()) + ENDPOINT_EVENT_LOCATION,
                    dataRequest.postEventLocationRequest(),
                    null);
        }
    }

    /**
     * SEND EVENT
     */
    public static void postEventPermission(EventRequest dataRequest) {
        if (PushValidations.INSTANCE.isValidFormatRequest(dataRequest.getContext())) {
            post(getApiURL(dataRequest.getContext()) + ENDPOINT_EVENT_PERMISSION,
                    dataRequest.postEventPermissionRequest(),
                    null);
        }
    }

    /**
     * A nonzero journeyStateId sends the event to the v2 click path; zero sends it to the v1
     * "/event/push" path.
     */
    public static void postEventPush(EventRequest eventRequest) {
        String urlEndPointSpecial;
        String urlEndPoint = getApiURL(eventRequest.getContext());
        if (eventRequest.getJourneyStateId() != 0) {
            // String.replace swaps every "v1" in the base, so a base ending "/v1" becomes "/v2"
            // and the final path ends "/push/event/click".
            urlEndPoint = urlEndPoint.replace("v1", "v2");
            urlEndPointSpecial = ENDPOINT_PUSH + ENDPOINT_EVENT_CLICK;
        } else {
            urlEndPointSpecial = ENDPOINT_EVENT_PUSH;
        }
        // The URL is built before this check but used only if it passes; with no handler, the
        // outcome is not reported.
        if (PushValidations.INSTANCE.isValidFormatRequest(eventRequest.getContext())) {
            post(urlEndPoint + urlEndPointSpecial,
                    eventRequest.postEventPushRequest(),
                    null);
        }
    }

    public static void postEventVisit(EventRequest dataRequest) {
        if (PushValidations.INSTANCE.isValidFormatRequest(dataRequest.getContext())) {
            post(getApiURL(dataRequest.getContext()) + ENDPOINT_EVENT_VISIT,
                    dataRequest.postEventVisitRequest(),
                    null);
        }
    }

    /**
     * SEND EVENT RECEIVED
     */
    public static void postPushReceivedEvent(EventRequest eventRequest) {
        // Reports a delivered push to the v2 "/push/event/received" path; the EventResponse has a
        // null callback, so no caller is notified.
        if (PushValidations.INSTANCE.isValidFormatRequest(eventRequest.getContext())) {
            String urlEndPoint = getApiURL(eventRequest.getContext());
            urlEndPoint = urlEndPoint.replace("v1", "v2");
            post(urlEndPoint + ENDPOINT_PUSH + ENDPOINT_RECEIVED,
                    eventRequest.sendEventPushReceivedRequest(),
                    new EventResponse(eventRequest.getContext(), null));
        }
    }

    public static void postSendCustomEvent(EventRequest dataRequest, BaseCallback callback) {
        if (PushValidations.INSTANCE.isValidFormatRequest(dataRequest.getContext())) {
            post(getApiURL(dataRequest.getContext()) + ENDPOINT_EVENT_CUSTOM,
                    dataRequest.sendEventCustomRequest(),
                    new EventResponse(dataRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Sends the same body as postSendCustomEvent, built by sendEventCustomRequest, but to the v2
     * "/push/event/custom" path.
     */
    public static void postSendJourneyEvent(EventRequest dataRequest, BaseCallback callback) {
        if (PushValidations.INSTANCE.isValidFormatRequest(dataRequest.getContext())) {
            String urlEndPoint = getApiURL(dataRequest.getContext());
            urlEndPoint = urlEndPoint.replace("v1", "v2");
            post(urlEndPoint + ENDPOINT_PUSH + ENDPOINT_EVENT_CUSTOM,
                    dataRequest.sendEventCustomRequest(),
                    new EventResponse(dataRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Sends the Wi-Fi connected flag and SSID held on the request to "/event/network".
     */
    public static void postSendNetworkEvent(EventRequest dataRequest, BaseCallback callback) {
        if (PushValidations.INSTANCE.isValidFormatRequest(dataRequest.getContext())) {
            post(getApiURL(dataRequest.getContext()) + ENDPOINT_EVENT_NETWORK,
                    dataRequest.sendEventNetworkRequest(),
                    new EventResponse(dataRequest.getContext(), callback));
        } else {
            if (callback != null) {
                callback.onFail(
                        ErrorUtils.INSTANCE.showError(
                                ErrorCode.APPKEY_BAD_REQUEST,
                                null
                        )
                );
            }
        }
    }

    /**
     * Request to server to register the device auth data.
     *
     * @param deviceRequest Request object to be sent.
     * @param callback      Body response.
     */
    public static void putDevice(DeviceRequest deviceRequest,
                                 int status,
                                 final BaseCallback callback) {
        // Every step shares one try block, so a JSONException or NullPointerException at any point
        // is only printed and the callback is never called.
        try {
            // Read once here and compared below with a fresh read of the same preference, so that
            // term is true only if the stored flag changed in between.
            boolean deviceEnabled = PushPreferenceUtils.Companion.getDeviceEnabled(deviceRequest.getContext());
            // The status sent is computed by PushServiceUtils from the stored enabled flag and the
            // caller's status, not taken directly from the argument.
            deviceRequest.setStatus(PushServiceUtils.INSTANCE.getPushDeviceStatus(deviceRequest.getContext(),
                    deviceEnabled, status));
            /*
             * Timestamp of the last PUT request; when none was saved yet, the current
             * timestamp is used instead.
             */
             long timeStampRequested;
             long lastTimeStampRequested;
             timeStampRequested = Utils.INSTANCE.getPutRequestTimeStamp();
             // A stored value of 0 means nothing saved yet, and the current time is used instead,
             // so the interval check then measures from now.
             lastTimeStampRequested =
                    PushPreferenceUtils.Companion.getPutRequestTimestamp(deviceRequest.getContext()) != 0 ?
                            PushPreferenceUtils.Companion.getPutRequestTimestamp(deviceRequest.getContext()) : timeStampRequested;
            /*
             * Check for PUT request!
             * Sent when secured data is enabled, no previous content was saved, the content
             * or the enabled state changed, or the interval since the last request was exceeded.
             * */
            if (CorePreferenceUtils.getSecuredDataEnabled(deviceRequest.getContext())
                    || PushPreferenceUtils.Companion.getDeviceJson(deviceRequest.getContext()) == null
                    || deviceEnabled != PushPreferenceUtils.Companion.getDeviceEnabled(deviceRequest.getContext())
                    || !PushPreferenceUtils.Companion.getDeviceJson(deviceRequest.getContext()).equals(
                    deviceRequest.getDevice().toString())
                    || PushValidations.INSTANCE.isPutRequestExceed(lastTimeStampRequested)) {
                // Reached when any condition above holds; the null test on the stored JSON comes
                // before the equals call, which keeps equals from running on null.
                if (PushValidations.INSTANCE.isValidFormatRequest(deviceRequest.getContext())) {
                    // The timestamp is saved before the request goes out, so the interval restarts
                    // from this attempt whether or not the PUT succeeds.
                    PushPreferenceUtils.Companion.setPutRequestTimestamp(deviceRequest.getContext(), Utils.INSTANCE.getPutRequestTimeStamp());
                    // putDeviceRequest runs before getDevice().toString(), so the JSON handed to
                    // DeviceResponse already holds any push token taken from Firebase.
                    put(getApiURL(deviceRequest.getContext()) + ENDPOINT_DEVICE,
                            deviceRequest.putDeviceRequest(),
                            new DeviceResponse(deviceRequest.getContext(), callback, deviceRequest.getDevice().toString()));
                } else {
                    if (callback != null) {
                        callback.onFail(
                                ErrorUtils.INSTANCE.showError(
                                        ErrorCode.APPKEY_BAD_REQUEST,
                                        null
                                )
                        );
                    }
                }
            } else {
                // No PUT is needed, so the callback gets a device built from stored data.
                if (callback != null) {
                    callback.onSuccess(Device.Companion.deviceCallback(deviceRequest.getContext()));
                }
            }
        } catch (JSONException | NullPointerException exc) {
            exc.printStackTrace();
        }
    }
}
