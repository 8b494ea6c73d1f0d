package com.oblazo.android.commons.api.requests;

import android.content.Context;

import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state for an API request. Subclasses fill in the path placeholders, query params, body
 * and headers, and the getters below turn them into URL, body and header values.
 */
public class BaseRequest {

    /**
     * Param name for the platform
     */
    protected static final String PARAM_PLATFORM = "platform";

    /**
     * Param name for the app key
     */
    protected static final String PARAM_APP_KEY = "appKey";

    /**
     * Param name for the lastVersionId
     */
    protected static final String PARAM_INAPP_LAST_VERSION_ID = "lastVersionId";

    /**
     * Param name for the inAppId
     */
    protected static final String PARAM_INAPP_ID = "inAppId";

    /**
     * Param name for the version
     */
    protected static final String PARAM_INAPP_PROPERTIES_VERSION = "version";

    /**
     * Param name for the topicCodes
     */
    protected static final String PARAM_INAPP_TOPIC_CODES = "topicCodes";

    /**
     * Param name for the eventType
     */
    protected static final String PARAM_INAPP_EVENT_TYPE = "eventType";

    /**
     * Param name for the clickedButton
     */
    protected static final String PARAM_INAPP_CLICKED_BUTTON = "clickedButton";

    /**
     * Param name for the form
     */
    protected static final String PARAM_INAPP_FORM = "form";

    /**
     * Param name for the externalCode for in apps
     */
    protected static final String PARAM_INAPP_EXTERNAL_CODE = "externalCode";

    /**
     * Param name for the limit param for in apps
     */
    protected static final String PARAM_INAPP_LIMIT = "limit";

    /**
     * Param name for the page param for in apps
     */
    protected static final String PARAM_INAPP_PAGE = "page";

    /**
     * Param name for the campaign id
     */
    protected static final String PARAM_CAMPAIGN_ID = "campaignId";

    /**
     * Param name for the journey state id
     */
    protected static final String PARAM_JOURNEY_STATE_ID = "journeyStateId";

    /**
     * Param name for the customer journey current state id
     */
    protected static final String PARAM_CJ_CURRENT_STATE_ID = "cjCurrentStateId";

    /**
     * Param name for the push id
     */
    protected static final String PARAM_PUSH_ID = "pushId";

    /**
     * Param name for the action id param
     */
    protected static final String PARAM_ACTION_ID = "actionId";

    /**
     * Param name for the journey execution param
     */
    protected static final String PARAM_JOURNEY_EXECUTION = "journeyExecution";

    /**
     * Param name for the pushSecure param
     */
    protected static final String PARAM_IS_PUSH_SECURE = "isPushSecure";

    /**
     * Param name for the clicked button
     */
    protected static final String PARAM_CLICKED_BUTTON = "clickedButton";

    /**
     * Param name for the customer id
     */
    protected static final String PARAM_CUSTOMER_ID = "customerId";

    /**
     * Param name for the customer channel
     */
    protected static final String PARAM_CUSTOMER_CHANNEL = "channel";

    /**
     * Param name for the customer link
     */
    protected static final String PARAM_CUSTOMER_LINK = "link";

    /**
     * Param name for the field names
     */
    protected static final String PARAM_CUSTOMER_FIELD_NAMES = "fieldNames";

    /**
     * Param name for the fields
     */
    protected static final String PARAM_CUSTOMER_FIELDS = "fields";

    /**
     * Param name for the device id
     */
    protected static final String PARAM_DEVICE_ID = "deviceId";

    /**
     * Param name for the device secured key
     */
    protected static final String PARAM_DEVICE_SECURED_KEY = "securedKey";

    /**
     * Param name for the device secured data
     */
    protected static final String PARAM_DEVICE_SECURED_DATA = "securedData";

    /**
     * Param name for the application channel
     */
    protected static final String PARAM_APPLICATION_CHANNEL = "channel";

    /**
     * Param name for the application id
     */
    protected static final String PARAM_APPLICATION_ID = "applicationId";

    /**
     * Param name for the inbox external id
     */
    protected static final String PARAM_INBOX_EXTERNAL_ID = "externalId";

    /**
     * Param name for the inbox sending id
     */
    protected static final String PARAM_INBOX_EVENT_SENDING_ID = "sendingId";

    /**
     * Param name for the external code
     */
    protected static final String PARAM_INBOX_EVENT_EXTERNAL_CODE = "externalCode";

    /**
     * Param name for the inbox status
     */
    protected static final String PARAM_INBOX_STATUS = "status";

    /**
     * Param name for the inbox date from param
     */
    protected static final String PARAM_INBOX_DATE_FROM = "dateFrom";

    /**
     * Param name for the inbox date to param
     */
    protected static final String PARAM_INBOX_DATE_TO = "dateTo";

    /**
     * Param name for the inbox page param
     */
    protected static final String PARAM_INBOX_PAGE = "page";

    /**
     * Param name for the inbox page size param
     */
    protected static final String PARAM_INBOX_PAGE_SIZE = "pageSize";

    /**
     * Param name for the permission type
     */
    protected static final String PARAM_PERMISSION_TYPE = "permissionType";

    /**
     * Param name for the sender ids
     */
    protected static final String PARAM_SENDER_IDS = "sendingIds";

    /**
     * Param name for the topics
     */
    protected static final String PARAM_TOPICS = "topics";

    /**
     * Param name for the enabled param
     */
    protected static final String PARAM_ENABLED = "enabled";

    /**
     * Param name for the latitude
     */
    protected static final String PARAM_LATITUDE = "latitude";

    /**
     * Param name for the longitude
     */
    protected static final String PARAM_LONGITUDE = "longitude";

    /**
     * Param name for the event type
     */
    protected static final String PARAM_EVENT_TYPE = "eventType";

    /**
     * Param name for the custom data
     */
    protected static final String PARAM_EVENT_CUSTOM_DATA = "customData";

    /**
     * Param name for the wifi connected
     */
    protected static final String PARAM_EVENT_NETWORK_CONNECTED = "wifiConnected";

    /**
     * Param name for the wifi ssid
     */
    protected static final String PARAM_EVENT_NETWORK_SSID = "wifiSSID";


    /**
     * Param name for the event type
     */
    protected static final String PARAM_CUSTOMER_EVENT_TYPE = "eventType";

    /**
     * Param name for the custom data
     */
    protected static final String PARAM_CUSTOMER_EVENT_CUSTOM_DATA = "customData";

    /**
     * Param name for the external code
     */
    protected static final String PARAM_CUSTOMER_EVENT_EXTERNAL_CODE = "externalCode";

    /**
     * Param name for the log tag
     */
    private static final String TAG = "[IND]api.BaseRequest";

    /**
     * the context
     */
    protected Context context;

    /**
     * the app key
     */
    protected String appKey;

    /**
     * the package name
     */
    protected String packageName;

    /**
     * the requests body
     */
    protected JSONObject body;

    /**
     * the url path
     */
    protected Map<String, String> path = new HashMap<>();

    /**
     * the params to add in the url like PAGE=1
     */
    protected String params;

    /**
     * the headers params
     */
    protected Map<String, String> headers = new HashMap<>();

    /**
     * Constructor
     * @param context the context
     */
    protected BaseRequest(final Context context) {
        // The context must not be null, because getPackageName is called on it right away. The app
        // key is read once here, and getParams uses this field, not a fresh preference read.
        this.context = context;
        this.packageName = this.context.getPackageName();
        this.appKey = CorePreferenceUtils.getAppKey(this.context);
    }

    /**
     * Get the url parameters as oblazo uses
     * @return the identifier uri parameters
     */
    public String getParams() {
        // The app key always comes first, and the extra params follow only when non-null. For
        // example, appKey "abc" and params "page=1" give "?appKey=abc&page=1". Values are appended
        // as given, with no URL encoding, and a null appKey is concatenated as the text "null".
        return "?appKey=" +
                this.appKey + ((params != null) ? "&" + params : "");
    }

    /**
     * Get the url path as oblazo uses
     * @param path the current path
     * @return the identifier path
     */
    public String getPath(final String path) {
        // Each map key is replaced literally (String.replace, not a regex) at every occurrence in
        // the template. For example, "/x/{id}" with {"{id}" -> "42"} gives "/x/42". Entries with a
        // null value are skipped, so their placeholder stays in the result.
        String result = path;
        Log logger = new Log(TAG, context);
        try {
            if (this.path != null) {
                // HashMap iteration order is unspecified, so if one value contains another key,
                // the output depends on which is replaced first.
                for (String key : this.path.keySet()) {
                    if (this.path.get(key) != null) {
                        result = result.replace(key, this.path.get(key));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null template, gives an empty path rather than a partly
            // replaced one.
            logger.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR.getErrorId(), "getPath: " + e.getLocalizedMessage()));
            return "";
        }
        return result;
    }

    /**
     * Get the body
     * @return the body
     */
    public String getBody() {
        // Returns an empty string when there is no body or when serialising fails.
        Log logger = new Log(TAG, context);
        try {
            if (this.body != null) {
                try {
                    // Pretty-printed with an indent of 4 spaces. If that throws, the compact form
                    // below is used instead.
                    return this.body.toString(4);
                } catch (JSONException ignored) {
                    return this.body.toString();
                }
            }
        } catch (Exception e) {
            logger.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR.getErrorId(), "getBody: " + e.getLocalizedMessage()));
        }
        return "";
    }

    /**
     * Add headers to the request
     * @return the first header
     */
    public String[] addHeaders() {
        // Returns at most one header, as {name, value}. This is the first entry with a non-null
        // value in HashMap order. With several headers, which one is chosen is unspecified and the
        // rest are not returned. Returns null when there is none.
        Log logger = new Log(TAG, context);
        try {
            if (this.headers != null) {
                for (String key : this.headers.keySet()) {
                    if (this.headers.get(key) != null) {
                        String[] headers = new String[2];
                        headers[0] = key;
                        headers[1] = this.headers.get(key);
                        return headers;
                    }
                }
            }
        } catch (Exception e) {
            logger.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR.getErrorId(), "addHeaders" + e.getLocalizedMessage()));
        }
        return null;
    }

    /**
     * Get the current package name
     * @return the package name
     */
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Get the current context
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }
}
