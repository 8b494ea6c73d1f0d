/*
 * Receives display events for an in-app message: implementations must supply the three abstract
 * methods, keyed by schema code and WebView, while the other hooks are empty and are overridden
 * only when needed. InAppNotification.showInApp calls onSuccess, then onLoad after drawing, or
 * onFail on error.
 */
package com.oblazo.android.inapp.callbacks;

import android.webkit.WebView;

import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppAction;
import com.oblazo.android.inapp.models.InAppErrorModel;

import java.util.ArrayList;

/**
 * The Class ShowInAppCallback.
 *
 */

public abstract class ShowInAppCallback {
    public abstract void onLoad(String id, WebView view);
    /**
     * delay is the showTime, in milliseconds, that elapsed before this call.
     */
    public abstract void onShowTimeFinished(String id, WebView view, int delay);
    public abstract void onFail(String id, WebView view, String failString);
    public void didShowManyTimes(InApp inApp, InAppErrorModel inAppErrorModel) {}
    public void didExpired(InApp inApp, InAppErrorModel inAppErrorModel) {}
    public void didClickOut(InApp inApp, InAppErrorModel inAppErrorModel) {}
    public void didDismissForever(InApp inApp, InAppErrorModel inAppErrorModel) {}
    public void didFormSubmit(InApp inApp) {}
    public void didFormError(InApp inApp, ArrayList<InAppErrorModel> errors) {}
    public void didDismissed() {}
    public void didClosed() {}
    public void didClicked() {}
    public void didClicked(InApp inApp, InAppAction action) {}
    public void onSuccess(InApp inApp) {}
}
