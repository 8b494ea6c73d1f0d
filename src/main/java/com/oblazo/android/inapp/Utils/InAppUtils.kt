/*
 * Handles the work around a displayed in-app message: rendering its HTML into a WebView, acting on
 * clicks, and a few helpers. drawInApp fills placeholders, attaches the JavaScript bridge, loads
 * the page and always sends the print event. A click from the deprecated overload or from
 * inAppWasTapped reaches the main inAppWasClicked. That method either hands an app action to
 * InAppSendStatistics or launches the action intent directly, then sends the click event unless
 * the statistics path already covers it, and records the click. The remaining helpers clear the
 * local in-app database, parse JSON text leniently, check whether an in-app was shown, and store
 * an external code.
 */
package com.oblazo.android.inapp.Utils

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView

import com.oblazo.android.commons.models.CoreAction
import com.oblazo.android.commons.models.ErrorMessage
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.DeviceUtils
import com.oblazo.android.inapp.InAppConstants
import com.oblazo.android.inapp.callbacks.GetInAppCallback
import com.oblazo.android.inapp.callbacks.InAppWasShownCallback
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.dao.InAppDatabase
import com.oblazo.android.inapp.interfaces.WebAppInterface
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppAction
import com.oblazo.android.inapp.models.InAppErrorMessage
import com.oblazo.android.inapp.models.InAppErrorModel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object InAppUtils {

    private const val TAG = "[IND]InAppUtils"
    private const val OBLAZO_INTERFACE = "InAppOblazoInterface"

    /**
     * inAppWasClicked
     * @param context
     * @param inApp
     * @param intent
     * @return boolean
     */
    @Deprecated(message = "Old inAppWasClicked",
        replaceWith = ReplaceWith(
            "inAppWasClicked(context: Context, inApp: InApp, action: InAppAction?, intent: Intent?, isAppAction: Boolean)"
        )
    )
    /**
     * The action comes from inApp.properties.action, and isAppAction is true only when that
     * action's type is APP.
     */
    fun inAppWasClicked(context: Context, inApp: InApp, intent: Intent?): Boolean {
        return inAppWasClicked(
            context = context,
            inApp = inApp,
            action = inApp.properties.action,
            intent = intent,
            isAppAction = (inApp.properties.action.type == CoreAction.Type.APP)
        )
    }

    fun inAppWasClicked(
        context: Context,
        inApp: InApp,
        action: InAppAction?,
        intent: Intent?,
        isAppAction: Boolean
    ): Boolean {
        // An intent passed by the caller takes priority; the action builds one only when none is
        // given.
        val actionIntent: Intent? = intent ?: action?.getIntent(context)
        var clickSentByStatistics = false
        try {
            if (isAppAction) {
                // When intent actions are disabled, an app action launches nothing, but the click
                // is still sent and recorded below.
                if (!InAppPreferenceUtils.getIntentActionDisabled(context)) {
                    val intentAction = InAppSendStatistics.getIntent(
                        context,
                        isAppAction,
                        actionIntent,
                        "content",
                        inApp,
                        action
                    )
                    intentAction?.let {
                        // The flags are assigned rather than added, which drops any flags already
                        // set. NEW_TASK is needed because starting an activity from a context that
                        // is not an Activity fails without it.
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(it)
                        // HiddenInAppActivity hands the action intent to StatisticInAppService,
                        // which sends the click event.
                        clickSentByStatistics = actionIntent != null
                    }
                }
            } else {
                // A null action is not NOACTION, so it reaches startIntentAction, which ignores a
                // null intent.
                if (action?.type != CoreAction.Type.NOACTION) {
                    startIntentAction(context, actionIntent)
                }
            }
            // For example, an app action with a non-null actionIntent that yields a statistics
            // intent skips this send. A disabled intent action, a non-app action or a null
            // actionIntent sends the click here.
            if (!clickSentByStatistics) EventUtils.sendEventClick(context, inApp)
            // Every path that reaches this point records the click before returning true.
            ShowInAppUtils.addNewInAppClick(context, inApp)
            return true
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return false
    }

    /**
     * Read the intentAction and execute deeplink
     * @param context
     * @param intentAction
     */
    private fun startIntentAction(context: Context, intentAction: Intent?) {
        val logger = com.oblazo.android.commons.utils.Log(TAG, context)
        intentAction?.let {
            try {
                // A failure here is logged and not rethrown, so a bad deeplink still lets
                // inAppWasClicked send the click and return true.
                context.startActivity(it)
            } catch (e: Exception) {
                logger.e("deeplink incorrect: " + e.localizedMessage).writeLog()
            }
        }
    }

    /**
     * Clear Database of InApps Locally.
     * @param context
     */
    fun clearDatabase(context: Context) {
        // The database is opened first and closed after the delete, and no other step runs in
        // between.
        val inAppDatabase = InAppDatabase(context).open()
        if (inAppDatabase.mInAppDao != null) {
            inAppDatabase.mInAppDao?.deleteInAppDatabase()
        }
        inAppDatabase.close()
    }

    /**
     * A null, empty or malformed string gives an empty array, because JSONException is caught
     * here.
     */
    fun convertToJSONArray(jsonString: String?): JSONArray {
        var jsonArray = JSONArray()
        try {
            jsonString?.let {
                if (it != "") {
                    jsonArray = JSONArray(it)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonArray
    }

    fun drawInApp(
        context: Context,
        inApp: InApp,
        webView: WebView,
        html: String,
        show: ShowInAppCallback
    ) {
        // The setup runs later on the WebView's thread, which WebView methods require, so
        // drawInApp returns before anything is loaded.
        webView.post {
            var filledHtml = html
            try {
                // JavaScript must be enabled for the bridge and for InAppConstants.SCRIPT to run.
                webView.settings.javaScriptEnabled = true
                webView.isHorizontalScrollBarEnabled = false
                webView.isVerticalScrollBarEnabled = false
                webView.settings.useWideViewPort = true
                webView.settings.loadWithOverviewMode = true

                // Each {{key}} is replaced everywhere it occurs; for example, customData
                // {"price":"9.99"} turns {{price}} into 9.99.
                inApp.customData?.let {
                    for ((key, value) in it) {
                        filledHtml = filledHtml.replace("{{$key}}", value)
                    }
                }

                // Page scripts reach the bridge through the name InAppOblazoInterface, so it
                // must match the name used by the HTML and the appended script.
                webView.addJavascriptInterface(
                    WebAppInterface(context, inApp, show),
                    OBLAZO_INTERFACE
                )

                // The script is appended after the filled HTML, so it is loaded together with the
                // page in the same call.
                webView.loadDataWithBaseURL(
                    null,
                    filledHtml + InAppConstants.SCRIPT,
                    InAppConstants.MIME_TYPE_INFO,
                    InAppConstants.UTF8,
                    null
                )
            } catch (e: Exception) {
                // Setup errors are only logged; the show callback is not called from here.
                android.util.Log.e(
                    TAG,
                    "Error: ${InAppErrorMessage.INAPP_CONTENT_MESSAGE.errorMessage} description: ${e.localizedMessage}"
                )
            } finally {
                // The print event is sent even when setup threw an exception.
                EventUtils.sendEventPrint(context, inApp)
            }
        }
    }

    @Deprecated("Use ShowInAppUtils.inAppValidations")
    fun inAppWasShown(context: Context, inApp: InApp, callback: InAppWasShownCallback?) {
        // When the app key format is invalid, only an error is logged and the callback is never
        // called.
        if (InAppValidations.isValidFormatRequest(context)) {
            val inAppId = inApp.schema.code
            InAppFilterUtils.inAppWasGot(
                context,
                inAppId,
                null,
                null,
                false,
                false,
                object : GetInAppCallback() {
                    override fun didClickOut(inApp: InApp?, errorModel: InAppErrorModel?) {
                        callback?.didClickedManyTimes()
                    }

                    // A dismiss-forever result leaves the callback uncalled.
                    override fun didDismissForever(inApp: InApp?, errorModel: InAppErrorModel?) {}

                    override fun didExpired(inApp: InApp?, errorModel: InAppErrorModel?) {
                        callback?.didExpired()
                    }

                    override fun didFound(inApp: InApp?) {
                        callback?.onSuccess()
                    }

                    override fun didShowManyTimes(inApp: InApp?, errorModel: InAppErrorModel?) {
                        callback?.didShownManyTimes()
                    }

                    // Both notFound and didFound lead to onSuccess.
                    override fun notFound() {
                        callback?.onSuccess()
                    }
                },
                null
            )
        } else {
            val message = ErrorMessage.APPKEY_BAD_REQUEST.errorMessage
            message?.let {
                Log.e(TAG, it)
            }
        }
    }

    fun inAppWasTapped(context: Context, inApp: InApp, actionString: String?): String? {
        if (actionString != null) {
            // actionString must be a JSON object with an "action" field; JSONObject and get throw
            // otherwise, and this method does not catch it.
            val jsonObject = JSONObject(actionString)
            val actionInApp = InAppAction(jsonObject.get("action"))
            val actionIntent = actionInApp.getIntent(context)
            val isAppAction = (actionInApp.type == CoreAction.Type.APP)

            // The result is null on success, or an error text naming inApp.inAppId when the click
            // could not be handled.
            return if (inAppWasClicked(
                    context,
                    inApp,
                    actionInApp,
                    actionIntent,
                    isAppAction
                )
            ) null else "inAppWasClicked error ${inApp.inAppId}"
        } else {
            return "inAppWasClicked no action ${inApp.inAppId}"
        }
    }

    fun setExternalCode(context: Context, code: String?): String? {
        // get appKey from SharedPreferences
        val appKey = CorePreferenceUtils.getAppKey(context)

        // Stores code as the external id (a null code clears it) and returns its HMAC-SHA256,
        // keyed by the stored app key.
        CorePreferenceUtils.setExternalId(context, code)
        return DeviceUtils.hMac(context, "HmacSHA256", appKey, code)
    }
}
