/*
 * Shows an in-app message as a centered PopupWindow over a dimmed screen, with HTML fetched from a
 * URL on a background thread and drawn into its WebView. The constructor calls draw, which
 * inflates the layout, wires a close button, sizes the window from the schema's width and height,
 * starts the download and then shows the window through darkBackground. The downloaded markup goes
 * to InAppUtils.drawInApp with a wrapping callback that forwards events to the caller's
 * ShowInAppCallback. The popupWindow field is shared by the constructor's timer, the close and
 * click handlers and the download thread, so each of them dismisses the same window.
 */
package com.oblazo.android.inapp.models;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.oblazo.android.R;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils;
import com.oblazo.android.inapp.Utils.InAppUtils;
import com.oblazo.android.inapp.Utils.PopUpUtils;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class InAppPopUp {

    /**
     * Prefix for the Log created in draw.
     */
    private static final String TAG = "[IND]" + InAppPopUp.class.getSimpleName();

    /**
     * Static and reassigned on every draw, so all instances share the Log made with the most
     * recent context.
     */
    private static Log log;
    /**
     * Created in draw; the constructor's timer and dismiss listener need draw to have run first.
     */
    PopupWindow popupWindow;

    public InAppPopUp(Context context,
                      String html,
                      View v,
                      InApp inApp,
                      ImageButton imageButton,
                      boolean hideCloseButton,
                      ShowInAppCallback showCallback) {
        // Milliseconds, because InAppProperties multiplies the parsed seconds by 1000, so 5 in the
        // JSON gives 5000 here; 0 means the popup never closes by itself.
        int showTime = inApp.getProperties().getShowTime();

        // Must run before the timer is set up, since onFinish and the dismiss listener both use
        // the popupWindow that draw creates.
        draw(context, html, v, inApp, imageButton, hideCloseButton, showCallback);
        if (showTime != 0) {
            // The 1000 ms tick interval only matters for onTick, which does nothing, so only the
            // total showTime affects behaviour. Closing the popup first cancels the timer.
            final CountDownTimer timer = new CountDownTimer(showTime, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                // Reports the schema code with a null WebView and the full showTime, then
                // dismisses; that dismissal also reaches the listener below, which cancels a timer
                // that has already finished.
                public void onFinish() {
                    if (showCallback != null) {
                        showCallback.onShowTimeFinished(inApp.getSchema().getCode(), null, showTime);
                    }
                    popupWindow.dismiss();
                }
            }.start();
            // Every way of dismissing reaches this listener, whether the close button, an outside
            // touch, a click handler or a failed download.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    timer.cancel();
                }
            });
        }
    }

    /**
     * Shows the popup centered in v's window, then dims what is behind it. The content view's
     * parent is the view the window manager holds for the popup, so its params are
     * WindowManager.LayoutParams; adding FLAG_DIM_BEHIND with dimAmount 0.5 and calling
     * updateViewLayout applies a half-strength dim. When v is null or there is no parent yet, the
     * dim step is skipped.
     */
    private void darkBackground(Context context, View v) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            if (v != null && popupWindow.getContentView().getParent() != null) {
                View container = (View) popupWindow.getContentView().getParent();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                p.dimAmount = 0.5f;
                wm.updateViewLayout(container, p);
            }
        }
    }

    /**
     * Builds the popup, its close button and its size, then starts downloading the HTML. onSuccess
     * and onLoad are reported before that download completes; a failed download closes the popup
     * and reports onFail.
     */
    public void draw(final Context context,
                     final String html,
                     View v,
                     final InApp inApp,
                     ImageButton imageButton,
                     boolean hideCloseButton,
                     final ShowInAppCallback showCallback) {
        // Rebuilt on each draw with the current context.
        log = new Log(TAG, context);

        //Create Popup
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the window starts with cardView as content and is switched to
        // this whole view before it is shown.
        View view = inflater.inflate(R.layout.webview_popup, null, false);
        final WebView webView = view.findViewById(R.id.inAppPopUp);
        // Replaced in both branches below when a close button is wanted, and not used when
        // hideCloseButton is true.
        ImageButton closeButton = new ImageButton(context);
        ImageButton imageButtonXML = view.findViewById(R.id.imageView);
        CardView cardView = view.findViewById(R.id.layoutWebView);
        RelativeLayout relativeLayout = view.findViewById(R.id.webViewLayout);
        // WRAP_CONTENT is only a starting size; setWidth and setHeight overwrite it once the
        // schema size is scaled.
        popupWindow = new PopupWindow(cardView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        //Set popup corner's radius
        if (inApp.getProperties() != null && inApp.getProperties().getLayout() != null && inApp.getProperties().getLayout().getBorderRadius() != null) {
            // borderRadius is an integer string in dp, turned into pixels and rounded up by half a
            // pixel, so "8" at density 2.0 gives a radius of 16.5. A non-integer string throws
            // here, outside the try below, so the exception reaches draw's caller.
            cardView.setRadius(Integer.parseInt(inApp.getProperties().getLayout().getBorderRadius()) * context.getResources().getDisplayMetrics().density + 0.5f);
        }

        // Any exception during setup is reported as onFail with the schema code; failures on the
        // download thread are handled by that thread's own catch.
        try {
            //If the pop up has a closing button, set it up
            if (!hideCloseButton) {
                //If developer has created closing button, change function onClick and add in the corner of inApp
                if (imageButton != null) {
                    if (imageButton.getLayoutParams() == null) {
                        //Position of default closing button if the developers do not set layoutParams
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

                        imageButton.setLayoutParams(layoutParams);
                    }

                    //Remove closing button default and set new closing button
                    if (imageButton.getParent() != null) {
                        ((ViewGroup) imageButton.getParent()).removeView(imageButton);
                    }
                    // Hiding the XML button leaves only one close button on screen.
                    imageButtonXML.setVisibility(View.GONE);
                    closeButton = imageButton;
                    // The detach just above matters, because adding a view that still has a parent
                    // throws IllegalStateException.
                    relativeLayout.addView(imageButton);
                } else {
                    //Else show default closing button
                    imageButtonXML.setVisibility(View.VISIBLE);
                    closeButton = imageButtonXML;
                }

                //Close popup Listener
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With dismissForever set, the in-app is recorded through PopUpUtils
                        // before didClosed is reported and the window closes.
                        if (inApp.getProperties().getDismissForever()) {
                            PopUpUtils.INSTANCE.addNewInAppToDismissForever(context, inApp);
                        }
                        if (showCallback != null) {
                            showCallback.didClosed();
                        }
                        popupWindow.dismiss();
                    }
                });
            }

            // Reached once the close button is wired, before the window is sized, filled or shown.
            if (showCallback != null) {
                showCallback.onSuccess(inApp);
            }
            //Calculate the size of pop up
            float pixelDensity = context.getResources().getDisplayMetrics().density;
            // The schema size is multiplied by the screen density and then passed through
            // changeToDP.
            float width = PopUpUtils.INSTANCE.changeToDP(context, inApp.getSchema().getWidth() * pixelDensity);
            float height = PopUpUtils.INSTANCE.changeToDP(context, inApp.getSchema().getHeight() * pixelDensity);
            // One factor scales both sides so the aspect ratio holds; a factor of 0.5 would turn
            // 600 by 1000 into 300 by 500.
            double scaleDP = PopUpUtils.INSTANCE.scalePopUp(width, height);
            double newWidth = width * scaleDP;
            double newHeight = height * scaleDP;
            // The casts truncate, so 333.9 becomes 333 pixels.
            popupWindow.setWidth((int) newWidth);
            popupWindow.setHeight((int) newHeight);
            //Get HTML from url
            new Thread(new Runnable() {
                // Runs off the main thread because Android forbids network access on the UI
                // thread.
                public void run() {
                    try {
                        String inputLine;
                        String code = "";
                        // try-with-resources closes the stream even if reading fails, and any
                        // failure falls through to the catch below.
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(html).openStream()))) {
                            while ((inputLine = in.readLine()) != null) {
                                // readLine drops line breaks, so lines are joined directly. The
                                // size replacement that follows only matches the exact unspaced
                                // text, such as width:300px;height:500px.
                                code = code.concat(inputLine);
                            }
                        }

                        //Change width and height of the pop up for adapt to the screen of the user
                        code = code.replace("width:" + inApp.getSchema().getWidth() + "px;height:" +
                                inApp.getSchema().getHeight() + "px", "width:100%;height:100%");

                        //Remove <!DOCTYPE html>
                        code = code.replace("<!DOCTYPE html>", "");

                        //Show InApp
                        InAppUtils.INSTANCE.drawInApp(context, inApp, webView, code, new ShowInAppCallback() {
                            // Each event is passed on to showCallback when it is non-null; the two
                            // click handlers first post a possible dismissal.
                            @Override
                            public void onFail(String code, WebView webView, String error) {
                                if (showCallback != null) {
                                    showCallback.onFail(code, webView, error);
                                }
                            }

                            @Override
                            public void onLoad(String code, WebView webView) {
                                if (showCallback != null) {
                                    showCallback.onLoad(code, webView);
                                }
                            }

                            @Override
                            public void didClicked() {
                                super.didClicked();
                                // The dismissal is posted to the main looper because the
                                // PopupWindow must be changed on the UI thread. The close-on-click
                                // preference is read only when the post runs, and
                                // showCallback.didClicked is called right away, before that
                                // dismissal happens.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (InAppPreferenceUtils.INSTANCE.getClosePopupWhenClicked(context)) {
                                            popupWindow.dismiss();
                                        }
                                    }
                                });
                                if (showCallback != null) {
                                    showCallback.didClicked();
                                }
                            }

                            @Override
                            public void didClicked(InApp inApp, InAppAction action) {
                                super.didClicked(inApp, action);
                                // Same posting order as the no-argument didClicked above.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (InAppPreferenceUtils.INSTANCE.getClosePopupWhenClicked(context)) {
                                            popupWindow.dismiss();
                                        }
                                    }
                                });
                                if (showCallback != null) {
                                    showCallback.didClicked(inApp, action);
                                }
                            }

                            @Override
                            public void onShowTimeFinished(String code, WebView webView, int showTime) {
                                // Forwarded unchanged, unlike the constructor's timer, which
                                // reports a null WebView.
                                if (showCallback != null) {
                                    showCallback.onShowTimeFinished(code, webView, showTime);
                                }
                            }

                            @Override
                            public void didFormError(InApp inApp, ArrayList<InAppErrorModel> errors) {
                                super.didFormError(inApp, errors);
                                if (showCallback != null) {
                                    showCallback.didFormError(inApp, errors);
                                }
                            }

                            @Override
                            public void didFormSubmit(InApp inApp) {
                                super.didFormSubmit(inApp);
                                if (showCallback != null) {
                                    showCallback.didFormSubmit(inApp);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Covers a bad URL, read errors and failures thrown by drawInApp.
                        e.printStackTrace();
                        // The popup already shown is closed, and the failure is reported.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                popupWindow.dismiss();
                            }
                        });
                        // Called on the background thread, so it can run before the posted
                        // dismissal.
                        if (showCallback != null) {
                            showCallback.onFail(inApp.getSchema().getCode(), webView, e.getMessage());
                        }
                    }

                }
            }).start();
            // Focusable lets the popup take key input, and outsideTouchable lets it respond to
            // touches outside its bounds.
            popupWindow.setContentView(view);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // The download thread is already running, so drawInApp may receive the WebView before
            // or after the window appears.
            darkBackground(context, v);

            // If drawInApp later reports its own onLoad, the wrapper forwards it too, so the
            // caller can get onLoad twice.
            if (showCallback != null) {
                showCallback.onLoad(inApp.getSchema().getCode(), webView);
            }
        } catch (Exception e) {
            // e.getMessage() can be null, and it is passed on as it is.
            if (showCallback != null) {
                showCallback.onFail(inApp.getSchema().getCode(), webView, e.getMessage());
            }
        }
    }

}
