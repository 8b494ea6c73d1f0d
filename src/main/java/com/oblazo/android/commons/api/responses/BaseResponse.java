package com.oblazo.android.commons.api.responses;

import android.content.Context;

import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the response envelope, with optional "statusCode", "message" and "data" keys, into fields
 * for subclasses and their callback.
 */
public class BaseResponse {
    /**
     * Log tag
     */
    private static final String TAG = "[IND]api.Response";

    /**
     * Response status code constant
     */
    private static final String RESPONSE_STATUS_CODE = "statusCode";

    private static final String RESPONSE_MESSAGE = "message";

    private static final String RESPONSE_DATA = "data";

    /**
     * the context
     */
    protected Context context;

    /**
     * the callback
     */
    protected BaseCallback callback;

    /**
     * the received data
     */
    protected JSONObject data;

    /**
     * the received status code
     */
    protected int statusCode;

    /**
     * the status message
     */
    protected String message;

    /**
     * the response
     * @param context the application context
     * @param callback the callback
     */
    protected BaseResponse(Context context, final BaseCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Process the received data
     * @param statusCode the response status code
     * @param message the response message
     * @param data the received data
     */
    public void processData(int statusCode, String message, JSONObject data) {
        // The call arguments are defaults. Matching keys in the body override them below. data is
        // reset to an empty object so it is never null and never holds a previous response.
        this.statusCode = statusCode;
        this.message = message;
        this.data = new JSONObject();
        Log logger = new Log(TAG, context);
        try {
            if (data != null) {
                if (data.has(RESPONSE_STATUS_CODE)) {
                    this.statusCode = data.getInt(RESPONSE_STATUS_CODE);
                }
                if (data.has(RESPONSE_MESSAGE)) {
                    this.message = data.getString(RESPONSE_MESSAGE);
                }
                if (data.has(RESPONSE_DATA)) {
                    Object resultData = data.get(RESPONSE_DATA);
                    // An array under "data" cannot be stored as a JSONObject, so the whole
                    // envelope is kept and the array stays reachable under "data". An object is
                    // unwrapped; any other value, such as null, leaves the empty object.
                    if (resultData instanceof JSONArray) {
                        this.data = data;
                    } else if (resultData instanceof JSONObject) {
                        this.data = (JSONObject) resultData;
                    }
                }
            }
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their new values.
            logger.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR.getErrorId(), "processData" + e.getLocalizedMessage()));
            e.printStackTrace();
        }
    }

}
