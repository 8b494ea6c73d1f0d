/*
 * Static entry points that fetch in-app messages and show them in a caller's WebView, as a pop-up
 * over a View, one after another over several WebViews, or hand them back as data. Each display
 * path first runs init, which reopens the shared InAppDatabase, applies the configuration and
 * requests the application record; only its success callback moves on to the lookup. A lookup asks
 * InAppFilterUtils for a stored message, which is reported found, absent or rejected; an absent
 * one is fetched with inAppGet and stored through addNewInApp. Topic, login and permission calls
 * go straight to helper objects.
 */
package com.oblazo.android.inapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.oblazo.android.commons.Constants;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.models.ErrorMessage;
import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.inapp.Utils.InAppFilterUtils;
import com.oblazo.android.inapp.Utils.InAppTopicsUtils;
import com.oblazo.android.inapp.Utils.InAppUtils;
import com.oblazo.android.inapp.Utils.InAppValidations;
import com.oblazo.android.inapp.Utils.ServiceUtils;
import com.oblazo.android.inapp.Utils.ShowInAppUtils;
import com.oblazo.android.inapp.api.InAppClient;
import com.oblazo.android.inapp.api.request.CampaignInAppRequest;
import com.oblazo.android.inapp.api.request.InAppApplicationRequest;
import com.oblazo.android.inapp.api.request.InAppTopicRequest;
import com.oblazo.android.inapp.callbacks.GetInAppCallback;
import com.oblazo.android.inapp.callbacks.InAppApplicationCallback;
import com.oblazo.android.inapp.callbacks.InAppCallback;
import com.oblazo.android.inapp.callbacks.InAppTopicCallback;
import com.oblazo.android.inapp.callbacks.InAppTopicListCallback;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;
import com.oblazo.android.inapp.dao.InAppDatabase;
import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppApplication;
import com.oblazo.android.inapp.models.InAppErrorModel;
import com.oblazo.android.inapp.models.InAppNotification;

import java.util.ArrayList;

public class InAppOblazo {

    public static final String INAPP_OBLAZO = "InAppOblazo";

    private static final String TAG = "[IND]" + INAPP_OBLAZO;
    /**
     * InApp database pointer.
     */
    private static InAppDatabase mDb;

    /**
     * Shows one message in the given WebView once init has fetched the application; an init
     * failure reaches show.onFail with a null view, and a null show callback means nothing is
     * reported.
     */
    public static void showInApp(final Context context, InAppConfiguration configuration, final String inAppCode, final WebView webView, final ShowInAppCallback show){
        InAppOblazo.init(context, configuration, new InAppApplicationCallback(context, TAG) {
            @Override
            public void onSuccess(InAppApplication application) {
                // Passes no close icon and false for both flags; showPopUp passes true as the
                // second flag, which is the only difference between the two lookups.
                ShowInAppUtils.INSTANCE.inAppValidations(context,webView,inAppCode,null, false, false, show);
            }

            @Override
            public void onFail(ErrorModel error) {
                if (show != null) {
                    // A null error falls back to the general error text, so a failure without a
                    // model still reports GENERAL_ERROR's message for inAppCode.
                    String message = error != null ?
                            error.getErrorMessage().getErrorMessage()
                            : ErrorMessage.GENERAL_ERROR.getErrorMessage();
                    show.onFail(inAppCode, null, message);
                }
            }
        });
    }

    /**
     * Builds a default configuration from the app key stored in preferences, so init re-applies
     * that configuration on each call.
     */
    public static void showInApp(Context context, String inAppCode, WebView webView, ShowInAppCallback show){
        InAppConfiguration configuration = new InAppConfiguration.Builder(CorePreferenceUtils.getAppKey(context)).build();
        InAppOblazo.showInApp(context,configuration,inAppCode,webView, show);
    }

    /**
     * Pop-up shortcut with a default configuration from the stored app key, no close icon and the
     * close icon left enabled.
     */
    public static void showPopUp(View view, Context context, String inAppCode, ShowInAppCallback show){
        InAppConfiguration configuration = new InAppConfiguration.Builder(CorePreferenceUtils.getAppKey(context)).build();
        InAppOblazo.showPopUp(configuration,context, view,inAppCode, null, false, show);
    }

    /**
     * Same flow as showInApp but renders over a plain View and lets the caller supply a close icon
     * or disable it.
     */
    public static void showPopUp(InAppConfiguration configuration, final Context context, final View view, final String inAppCode, final ImageButton closeIcon, final boolean closeIconDisabled, final ShowInAppCallback show){
        InAppOblazo.init(context,configuration,new InAppApplicationCallback(context, TAG) {
            @Override
            public void onSuccess(InAppApplication application) {
                ShowInAppUtils.INSTANCE.inAppValidations(context,view,inAppCode, closeIcon, closeIconDisabled, true, show);
            }

            @Override
            public void onFail(ErrorModel error) {
                if (show != null) {
                    String message = error != null ?
                            error.getErrorMessage().getErrorMessage()
                            : ErrorMessage.GENERAL_ERROR.getErrorMessage();
                    show.onFail(inAppCode, null, message);
                }
            }
        });
    }

    /**
     * Requests the topic list from the server; the two overloads differ only in the callback type
     * handed to InAppClient.
     */
    public static void topicsList(Context context, InAppTopicListCallback callback){
        InAppClient.getTopics(new InAppTopicRequest(context), callback);
    }

    public static void topicsList(Context context, BaseCallback callback){
        InAppClient.getTopics(new InAppTopicRequest(context), callback);
    }

    /**
     * The topic arrays go unchanged to InAppTopicsUtils, which saves them here and deletes them in
     * topicsUnsubscribe.
     */
    public static void topicsSubscribe(Context context, String[] topics, InAppTopicCallback callback){
        InAppTopicsUtils.INSTANCE.saveTopics(context, topics, callback);
    }

    public static void topicsUnsubscribe(Context context, String[] topics, InAppTopicCallback callback){
        InAppTopicsUtils.INSTANCE.deleteTopics(context, topics, callback);
    }

    /**
     * Shows the message for each tag in the WebView at the same index, one pair at a time; the
     * lists are emptied from the front as the chain runs.
     */
    public static void showMultipleInApp(Context context, InAppConfiguration configuration, ArrayList<String> tags, ArrayList<WebView> webViews, ShowInAppCallback show){
        InAppOblazo.init(context,configuration,new InAppApplicationCallback(context, TAG) {
            @Override
            public void onSuccess(InAppApplication application) {
                InAppOblazo.createMultipleInApp(context, tags, webViews, show);
            }

            @Override
            public void onFail(ErrorModel error) {
                if (show != null) {
                    String message = error != null ?
                            error.getErrorMessage().getErrorMessage()
                            : ErrorMessage.GENERAL_ERROR.getErrorMessage();
                    // No single code applies before any tag is taken, so an init failure is
                    // reported under the literal code "multiple".
                    show.onFail("multiple", null, message);
                }
            }
        });
    }

    /**
     * Default configuration from the stored app key, then the full multiple-message flow.
     */
    public static void showMultipleInApp(Context context, ArrayList<String> tags, ArrayList<WebView> webViews, ShowInAppCallback show){
        InAppConfiguration configuration = new InAppConfiguration.Builder(CorePreferenceUtils.getAppKey(context)).build();
        InAppOblazo.showMultipleInApp(context,configuration,tags,webViews,show);
    }

    private static void createMultipleInApp(Context context, ArrayList<String> tags, ArrayList<WebView> webViews, ShowInAppCallback show){
        // The chain starts only when both lists are non-empty and equal in length; 2 tags with 3
        // views, or two empty lists, do nothing and call no callback.
        if (tags.size() == webViews.size() && tags.size() > 0){
            InAppOblazo.showNextInApp(context, tags, webViews, show);
        }
    }

    /**
     * Takes the next tag and view from the lists and shows that InApp on a background thread.
     */
    static void showNextInApp(final Context context, final ArrayList<String> tags, final ArrayList<WebView> webViews, final ShowInAppCallback show){
        // A new thread is started for each pair, so the lookup below runs off the calling thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Each run consumes one tag/view pair from the front of the shared lists, emptying
                // the caller's lists. The next pair is processed only when a callback below calls
                // showNextInApp again. The chain ends when the lists are empty. Several outcomes of one
                // pair can start this at once, so a pair is taken under a lock.
                final String tag;
                final WebView webView;
                synchronized (tags) {
                    // A tag is taken only if a view is also left, and the view at the same index
                    // is removed in the same locked step, so the pair stays matched.
                    tag = tags.size() > 0 && webViews.size() > 0 ? tags.remove(0) : null;
                    webView = tag != null ? webViews.remove(0) : null;
                }
                if (tag != null) {
                    // On an invalid request the failure is reported and showNextInApp is not called
                    // again, so the remaining pairs are not shown.
                    if (InAppValidations.INSTANCE.isValidFormatRequest(context)){
                        // Looks the tag up among stored messages, passing the view with no close
                        // icon and both flags false, and hands show over as well.
                        InAppFilterUtils.INSTANCE.inAppWasGot(context, tag, webView, null, false, false, new GetInAppCallback() {
                            @Override
                            public void didFound(InApp inApp) {
                                //Nueva view agregada como interna
                                InAppOblazo.showMultipleInApp(context, inApp, webView, tags, webViews, show);
                            }

                            @Override
                            public void notFound() {
                                // Not stored locally, so the message is fetched from the server by
                                // its code.
                                InAppOblazo.inAppGet(context, tag, new InAppCallback(context) {
                                    @Override
                                    public void onSuccess(InApp inApp) {
                                        // The fetched message is stored first, and the instance
                                        // returned by addNewInApp is the one shown.
                                        InApp schemaInApp = ShowInAppUtils.INSTANCE.addNewInApp(context, inApp);
                                        //Nueva view agregada como interna
                                        InAppOblazo.showMultipleInApp(context, schemaInApp, webView, tags, webViews, show);
                                    }

                                    @Override
                                    public void onFail(ErrorModel errorModel) {
                                        // Both failure paths report and then move on to the next
                                        // pair; onFail reports the error model's message text,
                                        // while onError reports only the name argument.
                                        if (show != null) {
                                            show.onFail(tag, webView, errorModel.getErrorMessage().getErrorMessage());
                                        }
                                        InAppOblazo.showNextInApp(context, tags, webViews, show);
                                    }

                                    @Override
                                    public void onError(int id, String name, String message) {
                                        if (show != null) {
                                            show.onFail(tag, webView, name);
                                        }
                                        InAppOblazo.showNextInApp(context, tags, webViews, show);
                                    }
                                });

                            }

                            // These rejection outcomes are forwarded but do not call showNextInApp, so
                            // the chain stops here.
                            @Override
                            public void didClickOut(InApp inApp, InAppErrorModel inAppErrorModel) {
                                if (show != null) {
                                    show.didClickOut(inApp, inAppErrorModel);
                                }
                            }

                            @Override
                            public void didDismissForever(InApp inApp, InAppErrorModel inAppErrorModel) {
                                if (show != null) {
                                    show.didDismissForever(inApp, inAppErrorModel);
                                }
                            }

                            @Override
                            public void didExpired(InApp inApp, InAppErrorModel inAppErrorModel) {
                                if (show != null) {
                                    show.didExpired(inApp, inAppErrorModel);
                                }
                            }

                            @Override
                            public void didShowManyTimes(InApp inApp, InAppErrorModel inAppErrorModel) {
                                if (show != null) {
                                    show.didShowManyTimes(inApp, inAppErrorModel);
                                }
                            }
                        }, show);
                    } else {
                        // The tag was already removed from the list above, so it is not tried
                        // again.
                        if (show != null){
                            show.onFail(tag, webView, ErrorMessage.APPKEY_BAD_REQUEST.getErrorMessage());
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Renders one message in its view and forwards every outcome to show; each outcome then calls
     * showNextInApp, so each outcome reported for this pair takes one more pair from the lists.
     */
    static void showMultipleInApp(final Context context, InApp inApp, WebView webView, final ArrayList<String> tags, final ArrayList<WebView> webViews, final ShowInAppCallback show){
        InAppNotification.showInApp(context,webView,inApp,new ShowInAppCallback() {
            @Override
            public void onSuccess(InApp inApp) {
                if (show != null) {
                    show.onSuccess(inApp);
                }
                // Success is forwarded with the rendered message, and the next pair follows.
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void onFail(String inAppCode, WebView webView, String errorMessage) {
                if (show != null) {
                    // Reports the code from the shown message's schema rather than the inAppCode
                    // argument.
                    show.onFail(inApp.getSchema().getCode(),webView,errorMessage);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void onLoad(String inAppCode, WebView webView) {
                if (show != null) {
                    show.onLoad(inAppCode, webView);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void onShowTimeFinished(String inAppCode, WebView webView, int limit) {
                if (show != null) {
                    // The limit is forwarded unchanged, again with the schema code instead of
                    // inAppCode.
                    show.onShowTimeFinished(inApp.getSchema().getCode(), webView, limit);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didShowManyTimes(InApp inApp, InAppErrorModel errorModel) {
                // The base ShowInAppCallback handler runs before the caller's, here and in the
                // outcomes that follow.
                super.didShowManyTimes(inApp, errorModel);
                if (show != null) {
                    show.didShowManyTimes(inApp, errorModel);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didExpired(InApp inApp, InAppErrorModel errorModel) {
                super.didExpired(inApp, errorModel);
                if (show != null){
                    show.didExpired(inApp, errorModel);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didClicked() {
                super.didClicked();
                if (show != null) {
                    show.didClicked();
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didFormSubmit(InApp inApp) {
                super.didFormSubmit(inApp);
                if (show != null) {
                    show.didFormSubmit(inApp);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didClickOut(InApp inApp, InAppErrorModel errorModel) {
                super.didClickOut(inApp, errorModel);
                if (show != null) {
                    show.didClickOut(inApp, errorModel);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didDismissForever(InApp inApp, InAppErrorModel errorModel) {
                super.didDismissForever(inApp, errorModel);
                if (show != null) {
                    show.didDismissForever(inApp, errorModel);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }

            @Override
            public void didFormError(InApp inApp, ArrayList<InAppErrorModel> errorModels) {
                super.didFormError(inApp, errorModels);
                if (show != null) {
                    show.didFormError(inApp, errorModels);
                }
                InAppOblazo.showNextInApp(context, tags, webViews, show);
            }
        });
    }

    /**
     * Fetches one campaign message by its code. The request format is checked first; if that check
     * fails, no request is sent and callback.onFail gets an APPKEY_BAD_REQUEST error, which is
     * skipped when callback is null.
     */
    public static void inAppGet(Context context, String code, InAppCallback callback){
        boolean isValidRequest = InAppValidations.INSTANCE.isValidFormatRequest(context);
        if (isValidRequest) {
            CampaignInAppRequest campaignInAppRequest = new CampaignInAppRequest(context);
            campaignInAppRequest.setInAppId(code);
            // A valid request hands callback straight to InAppClient, which reports the result
            // through it.
            InAppClient.getInAppCampaign(campaignInAppRequest, callback);
        } else {
            if (callback != null) {
                callback.onFail(ErrorUtils.INSTANCE.showError(ErrorCode.APPKEY_BAD_REQUEST, null));
            }
        }
    }

    /**
     * Each display path goes through here before any lookup, and the callback runs only after the
     * application request completes.
     */
    private static void init(Context context, InAppConfiguration configuration, InAppApplicationCallback callback){
        // The database is reopened on each init, and the previous connection is closed.
        if (mDb != null) {
            mDb.close();
        }
        mDb = new InAppDatabase(context).open();
        // A null configuration leaves the settings and services from any earlier call as they are.
        if (configuration != null) {
            InAppOblazo.setConfiguration(context,configuration);
        }
        InAppClient.getApplicationWithInAppChannel(context, new InAppApplicationRequest(context), callback);
    }

    /**
     * Stores the given external code through InAppUtils; logOut clears it by storing null.
     */
    public static void logIn(Context context, String externalCode){
        InAppUtils.INSTANCE.setExternalCode(context, externalCode);
    }

    public static void logOut(Context context){
        InAppUtils.INSTANCE.setExternalCode(context, null);
    }

    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on this library's request code with a non-empty result, and registers the
        // location service for each ACCESS_FINE_LOCATION entry that was granted.
        if (requestCode == Constants.REQUEST_PERMISSION_CODE && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    ServiceUtils.INSTANCE.registerLocationService(context);
                }
            }
        }
    }

    /**
     * Services are registered for the configuration before the configuration stores its own
     * settings; init calls this whenever a configuration is given.
     */
    public static void setConfiguration(Context context, InAppConfiguration configuration) {
        ServiceUtils.INSTANCE.registerServices(context, configuration);
        configuration.updateConfiguration(context);
    }

    /**
     * Returns the message data through callback instead of rendering it, so the lookup gets no
     * view, close icon or show callback. Every rejection outcome becomes callback.onError with the
     * error's id, message text and description.
     */
    public static void showCustomInApp(final Context context, InAppConfiguration configuration, final String inAppCode, final InAppCallback callback){
        init(context, configuration, new InAppApplicationCallback(context, TAG) {
            @Override
            public void onSuccess(InAppApplication application) {
                InAppFilterUtils.INSTANCE.inAppWasGot(context, inAppCode, null,null,false, false, new GetInAppCallback(){
                    @Override
                    public void didClickOut(InApp inApp, InAppErrorModel errorModel) {
                        if (callback != null) {
                            callback.onError(errorModel.getErrorCode().getErrorId(), errorModel.getErrorMessage().getErrorMessage(),errorModel.getDescriptionMessage());
                        }
                    }
                    @Override
                    public void didDismissForever(InApp inApp, InAppErrorModel errorModel) {
                        if (callback != null) {
                            callback.onError(errorModel.getErrorCode().getErrorId(), errorModel.getErrorMessage().getErrorMessage(),errorModel.getDescriptionMessage());
                        }
                    }
                    @Override
                    public void didExpired(InApp inApp, InAppErrorModel errorModel) {
                        if (callback != null) {
                            callback.onError(errorModel.getErrorCode().getErrorId(), errorModel.getErrorMessage().getErrorMessage(),errorModel.getDescriptionMessage());
                        }
                    }
                    @Override
                    public void didFound(InApp inApp) {
                        if (callback != null) {
                            callback.onSuccess(inApp);
                        }
                    }
                    @Override
                    public void didShowManyTimes(InApp inApp, InAppErrorModel errorModel) {
                        if (callback != null) {
                            callback.onError(errorModel.getErrorCode().getErrorId(), errorModel.getErrorMessage().getErrorMessage(),errorModel.getDescriptionMessage());
                        }
                    }
                    @Override
                    public void notFound() {
                        // A message not stored locally is fetched, stored through addNewInApp, and
                        // the stored instance is returned.
                        InAppOblazo.inAppGet(context, inAppCode, new InAppCallback(context){
                            @Override
                            public void onSuccess(InApp inApp) {
                                InApp schemaInApp = ShowInAppUtils.INSTANCE.addNewInApp(context,inApp);
                                if  ( callback!= null) {
                                    callback.onSuccess(schemaInApp);
                                }
                            }
                            @Override
                            public void onFail(ErrorModel errorModel) {
                                if (callback != null) {
                                    callback.onError(
                                            errorModel.getErrorCode().getErrorId(),
                                            errorModel.getErrorMessage().getErrorMessage(),
                                            errorModel.getDescriptionMessage()
                                    );
                                }
                            }
                            @Override
                            public void onError(int id, String name, String message) {
                                // Runs the base InAppCallback handling, then forwards id, name and
                                // message unchanged.
                                super.onError(id, name, message);
                                if  ( callback != null) {
                                    callback.onError(
                                            id,
                                            name,
                                            message
                                    );
                                }
                            }
                        });
                    }
                }, null);
            }

            @Override
            public void onFail(ErrorModel error) {
                // An init failure is printed to standard output and forwarded as onError with the
                // model's id, message text and description.
                System.out.println("onFail custom inapp");
                if (callback != null) {
                    callback.onError(error.getErrorCode().getErrorId(), error.getErrorMessage().getErrorMessage(), error.getDescriptionMessage());
                }
            }
        });
    }
}
