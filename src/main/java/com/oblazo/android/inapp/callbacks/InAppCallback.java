package com.oblazo.android.inapp.callbacks;

import android.content.Context;

import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.inapp.models.InApp;

import org.json.JSONObject;

/**
 * The Class InAppCallback.
 *
 */
public abstract class InAppCallback extends BaseCallback {
    /**
     * The context.
     */
    private Context context;

    /**
     * Constructor for InAppCallBack with context.
     * @param context - The app context.
     */
    public InAppCallback(Context context) {
        this.context = context;
    }

    /**
     * On success callback.
     * This method performs operations on the received data and returns an InApp object.
     * @param data - The data.
     */
    @Override
    public void onSuccess(JSONObject data) {
        // If the InApp cannot be built or handled, the exception is reported through onFail.
        try {
            InApp inApp = new InApp(this.context, data);
            // This calls the abstract overload below, not this method.
            onSuccess(inApp);
        }catch (Exception e){
            e.printStackTrace();
            onFail(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage()));
        }
    }

    /**
     * Abstract function on success callback.
     * @param inApp - The inApp json.
     */
    public abstract void onSuccess(InApp inApp);

    /**
     * On fail callback.
     * @param errorModel - Returns error information.
     */
    @Override
    public void onFail(ErrorModel errorModel) {
        /* Empty by default; subclasses can override it to handle failed request errors. */
    }
}
