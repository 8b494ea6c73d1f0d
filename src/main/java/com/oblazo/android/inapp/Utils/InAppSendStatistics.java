/*
 * Builds the Intent that opens HiddenInAppActivity for an in-app message. It always attaches the
 * in-app id. When asked to resend, it also nests the caller's intent, carrying the serialized
 * in-app and action. Any exception while building is logged and returned as null.
 */
package com.oblazo.android.inapp.Utils;

import android.content.Context;
import android.content.Intent;

import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.HiddenInAppActivity;
import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppAction;
import com.oblazo.android.inapp.services.StatisticInAppService;

public class InAppSendStatistics {

    private static final String TAG = "[IND]InAppSendStatistics";
    /**
     * Shared static logger. Each getIntent call replaces it, so it logs with the most recent
     * context.
     */
    private static Log log;

    public static Intent getIntent(final Context context, boolean shouldResend, final Intent intent, final String deepLinkUrl, final InApp inApp, final InAppAction inAppAction) {
        log = new Log(TAG, context);
        try {
            Intent activityIntent = new Intent(context, HiddenInAppActivity.class);
            // The caller's intent is nested only when it is non-null and shouldResend is true.
            // putExtra changes that intent object in place, so the caller's own instance gains the
            // in-app and action extras.
            if (intent != null && shouldResend) {
                intent.putExtra(InApp.EXTRA_INAPP, inApp.toString());
                if (inAppAction != null) {
                    intent.putExtra(StatisticInAppService.EXTRA_ACTION, inAppAction.toString());
                }
                activityIntent.putExtra(StatisticInAppService.EXTRA_INTENT_ACTION, intent);
            }
            activityIntent.putExtra(StatisticInAppService.EXTRA_INAPP_ID, inApp.getInAppId());
            return activityIntent;
        } catch (Exception ex) {
            log.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
            return null;
        }
    }

}
