package com.oblazo.android.commons.callbacks;

import com.oblazo.android.commons.models.ErrorModel;

import org.json.JSONObject;

/**
 * Core callback
 */
public abstract class BaseCallback {
    /**
     * Success case
     * @param data the received data
     */
    public abstract void onSuccess(JSONObject data);

    /**
     * Error case.
     * @param error the received error
     */
    public abstract void onFail(ErrorModel error);

    /**
     * Optional hook with an empty default. Subclasses override it only when they need code,
     * message and cause separately.
     */
    public void onError(final int code,
                        final String message,
                        final String cause) {

    }
}
