/*
 * Builds the query for the application list call: params become platform=harmony when the harmony
 * preference is on, otherwise platform=android, and the request returns itself.
 */
package com.oblazo.android.push.api.requests;

import android.content.Context;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.utils.CorePreferenceUtils;

public class ApplicationRequest extends BaseRequest {
    public ApplicationRequest(Context context) {
        super(context);
    }

    public ApplicationRequest getApplicationRequest() {
        if (CorePreferenceUtils.getHarmonyEnabled(context)) {
            super.params =
                    "platform=harmony";
        } else {
            super.params =
                    "platform=android";
        }
        return this;
    }
}
