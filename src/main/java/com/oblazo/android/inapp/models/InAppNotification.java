package com.oblazo.android.inapp.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.Utils.InAppUtils;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * The Class InAppNotification.
 *
 */
public class InAppNotification {

    /**
     * Log info.
     */
    private static Log log;

    /**
     * Text for Log messages.
     */
    private static final String TAG = "[IND]InAppNotification";

    /**
     * Shows an inApp notification.
     *
     * @param context The current application context.
     * @param webView The WebView where the in-app message will be displayed.
     * @param inApp The in-app message to be displayed.
     * @param showInAppCallback Callback interface to handle the success and failure of the display action.
     */
    public static void showInApp(Context context, WebView webView, InApp inApp,
                                 ShowInAppCallback showInAppCallback) {
        log = new Log(TAG, context);
        // The content is downloaded in doInBackground, off the main thread. Drawing and callbacks
        // run in onPostExecute, on the main thread.
        new AsyncTask<Void, Void, String>() {
        @Override
            protected String doInBackground(Void... params) {
                String content = "";
                // The content URL must be absolute. Lines are joined with no separator, so "a" and
                // "b" on two lines become "ab".
                String html=inApp.getProperties().getContentUrl();
                // A failed download gives null, which is reported through onFail.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(html).openStream()))) {
                    String strTemp = "";
                    while (null != (strTemp = br.readLine())) {
                        content = content.concat(strTemp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return content;
            }
            @Override
            protected void onPostExecute( String html) {
                super.onPostExecute(html);
                try {
                    if (html == null) {
                        throw new IOException(InAppErrorMessage.INAPP_CONTENT_MESSAGE.getErrorMessage());
                    }
                    InAppUtils.INSTANCE.drawInApp(context, inApp, webView, html, showInAppCallback);
                    // showTime is in milliseconds, and 0 means no timer. For example, 5000 calls
                    // onShowTimeFinished about five seconds after drawing.
                    int serverExpirationDelay = inApp.getProperties().getShowTime();
                    // Check if inApp property showTime exists
                    if (serverExpirationDelay != 0 && showInAppCallback != null) {
                        // The main looper makes the delayed callback run on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                showInAppCallback.onShowTimeFinished(inApp.getSchema().getCode(),
                                        webView, serverExpirationDelay);
                            }
                        }, serverExpirationDelay);
                    }
                    // onSuccess runs before onLoad, and both run only after drawInApp returns
                    // without throwing.
                    if (showInAppCallback != null) {
                        showInAppCallback.onSuccess(inApp);
                    }
                    if (showInAppCallback != null) {
                        showInAppCallback.onLoad(inApp.getSchema().getCode(), webView);
                    }
                } catch (Exception e) {
                    // A failed download, or an exception thrown from drawInApp or from onSuccess or
                    // onLoad, ends up here.
                    // If onSuccess has already run, onFail may follow it.
                    if (showInAppCallback!=null)
                        showInAppCallback.onFail(inApp.getSchema().getCode(), webView, e.getMessage());
                }
            }
        }.execute();
    }


    /**
     * Shows an inApp notification in popup mode.
     *
     * @param context The current application context.
     * @param view The view where the in-app message will be displayed.
     * @param inApp The in-app message to be displayed.
     * @param closeImage The image to be used for closing the popup.
     * @param closeIconDisabled Whether the close icon is disabled.
     * @param showInAppCallback Callback interface to handle the success and failure of the display action.
     */
    public static void showPopUp(Context context, View view, InApp inApp,
                                 ImageButton closeImage, boolean closeIconDisabled,
                                 ShowInAppCallback showInAppCallback) {
        log = new Log(TAG, context);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // No network access happens here; the popup receives the content URL, not
                // downloaded HTML.
                return inApp.getProperties().getContentUrl();
            }
            @Override
            protected void onPostExecute( String contentUrl) {
                super.onPostExecute(contentUrl);
                // The popup is built for its side effects, and the instance is not kept.
                new InAppPopUp(context, contentUrl, view, inApp, closeImage, closeIconDisabled,
                        showInAppCallback);
            }
        }.execute();
    }
}
