/*
 * Connects a React Native layer to the Oblazo in-app SDK. Each entry point reads a ReadableMap or
 * plain arguments, picks an app key (a non-empty param or the stored one) and an API URL, then
 * builds and registers an InAppConfiguration before asking InAppOblazo to fetch or show an in-app.
 * Results go back in one of two ways: one-shot Callbacks for inAppGet and the topic calls, or
 * device events for showPopup, sent under two event names with a "callback" field saying what
 * happened. setExternalCode runs before each fetch or show and writes the external id into
 * CorePreferenceUtils once. onClick, eventPrintInAppRequest and addNewInAppToDismissForever report
 * what the user did with an in-app that JS passes back.
 */
package com.eltavia

import android.graphics.Color
import android.os.AsyncTask
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.CoreAction
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorMessage
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.models.LogLevel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.DeviceUtils
import com.oblazo.android.inapp.InAppConfiguration
import com.oblazo.android.inapp.InAppConstants
import com.oblazo.android.inapp.InAppOblazo
import com.oblazo.android.inapp.Utils.EventUtils
import com.oblazo.android.inapp.Utils.InAppUtils
import com.oblazo.android.inapp.Utils.PopUpUtils
import com.oblazo.android.inapp.Utils.ServiceUtils
import com.oblazo.android.inapp.callbacks.InAppCallback
import com.oblazo.android.inapp.callbacks.InAppTopicCallback
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.dao.InAppDatabase
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppAction
import com.oblazo.android.inapp.models.InAppErrorCode
import com.oblazo.android.inapp.models.InAppErrorMessage
import com.oblazo.android.inapp.models.InAppErrorModel
import com.eltavia.utils.OblazoInAppParse
import com.eltavia.utils.OblazoPushParse
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Every SDK call, preference lookup and JS event emission uses this context, so its current
 * activity and JS modules must be live when those calls run.
 */
class OblazoInAppReactNativePluginModule(val context: ReactApplicationContext) {

    /**
     * Bridge object name that inAppGetHtml puts into fetched HTML in place of the SDK's own name,
     * so page clicks reach this plugin's onClick.
     */
    val OBLAZO_INAPP_PLUGIN = "Oblazo"

    /**
     * Fetches one in-app by code without showing it and hands it to onSuccess as a map from
     * OblazoInAppParse.inAppToMap. With no "inAppCode" param, nothing runs and neither callback
     * fires.
     */
    fun inAppGet(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        val inAppCode = if (params.hasKey("inAppCode")) params.getString("inAppCode") else null
        var appKey = CorePreferenceUtils.getAppKey(context)
        if (inAppCode != null) {
            // An empty "appKey" param counts as absent and falls back to the stored key, as in
            // showPopup.
            appKey =
                if (params.hasKey("appKey") && params.getString("appKey") != "") params.getString("appKey") else appKey
            // Without "domainInApp" the default v2 device API URL is used.
            val urlInApp: String = if (params.hasKey("domainInApp")) {
                params.getString("domainInApp").toString()
            } else {
                "https://device-api.oblazo.com/v2"
            }
            // Without a non-empty "appKey" param or a stored app key, onError gets APPKEY_BAD_REQUEST.
            if (appKey == null) {
                val map: WritableMap = Arguments.createMap()
                ErrorCode.APPKEY_BAD_REQUEST.errorId?.let { map.putInt("errorCode", it) }
                map.putString("errorMessage", ErrorMessage.APPKEY_BAD_REQUEST.errorMessage)
                onError?.invoke(map)
                return
            }
            // Order here: configuration built, external id ensured, URL and debug logging set,
            // then services registered and the configuration stored before showCustomInApp reads
            // it.
            val builder = InAppConfiguration.Builder(appKey)
            setExternalCode(context, appKey)
            builder.setUrlInAppApi(urlInApp)
            builder.setLogDebug(LogLevel.DEBUG)
            val configuration = builder.build()
            ServiceUtils.registerServices(context, configuration)
            configuration.updateConfiguration(context)
            InAppOblazo.showCustomInApp(
                context,
                configuration,
                inAppCode, object : InAppCallback(context) {
                    override fun onSuccess(inApp: InApp?) {
                        if (onSuccess != null) onSuccess(OblazoInAppParse.inAppToMap(inApp))
                    }

                    // The base handler runs first, then JS gets the SDK's numeric code and
                    // message. errorDetail is not passed on.
                    override fun onError(errorCode: Int, errorMessage: String, errorDetail: String?) {
                        super.onError(errorCode, errorMessage, errorDetail)
                        val map: WritableMap = Arguments.createMap()
                        map.putInt("errorCode", errorCode)
                        map.putString("errorMessage", errorMessage)
                        onError?.invoke(map)
                    }
                })
        }
    }

    /**
     * Downloads the page at url on a background thread and passes the rewritten HTML to onSuccess
     * on the main thread. onSuccess is always called, even when the download fails.
     */
    fun inAppGetHtml(url: String, onSuccess: Callback) {
        object : AsyncTask<Void?, Void?, String>() {
            override fun onPostExecute(html: String?) {
                super.onPostExecute(html)
                // Rewrites the bridge name the HTML calls, e.g. "OblazoInApp.onClick(x)"
                // becomes "Oblazo.onClick(x)", then appends the SDK script.
                onSuccess(html?.replace("OblazoInApp.onClick", "${OBLAZO_INAPP_PLUGIN}.onClick") + InAppConstants.SCRIPT)
            }

            /**
             * readLine drops line breaks, so lines are joined with no separator. An IOException is
             * only printed, and the text read up to that point (possibly "") is returned.
             */
            override fun doInBackground(vararg params: Void?): String? {
                var inputLine: String?
                var html = ""
                try {
                    val url = URL(url)
                    BufferedReader(InputStreamReader(url.openStream())).use { readerAux ->
                        while (readerAux.readLine().also { inputLine = it } != null) {
                            html += inputLine
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return html
            }
        }.execute()
    }

    /**
     * Handles a click coming from the page. It rebuilds the in-app, starts its action's intent
     * through InAppUtils, then sends the click event. Any exception, including a parse failure, is
     * printed and ends the method without sending the event.
     */
    fun onClick(params: ReadableMap) {
        try {
            // Parse params
            val inApp: InApp? = if (params.getMap("inApp") != null) {
                OblazoInAppParse.getInApp(params.getMap("inApp")!!)
            } else {
                null
            }
            val action: InAppAction? = if (params.hasKey("action")) {
                // The action is built from the string form of the "action" map.
                InAppAction(params.getMap("action").toString())
            } else {
                null
            }

            // Set the action in the inApp; without one in params the in-app keeps its own
            inApp?.properties?.action = action ?: inApp?.properties?.action

            // Click in app
            if (inApp != null) {
                // With no action in params or in the in-app these !! throw, the catch below
                // swallows it, and no click event is sent.
                val intent = inApp.properties!!.action!!.getIntent(context)
                // The action type decides isAppAction, which InAppUtils receives along with the
                // intent.
                val isAppAction = inApp.properties!!.action!!.type == CoreAction.Type.APP
                InAppUtils.inAppWasClicked(context, inApp, inApp.properties!!.action, intent, isAppAction)
                eventClickInAppRequest(inApp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a print (impression) event for the in-app parsed from params. Parse errors are not
     * caught here; they go to the caller.
     */
    @Throws(JSONException::class)
    fun eventPrintInAppRequest(params: ReadableMap) {
        val inApp = OblazoInAppParse.getInApp(params)
        EventUtils.sendEventPrint(context, inApp)
    }

    /**
     * Records the in-app as dismissed forever only when its properties have dismissForever set to
     * true. Missing properties or false do nothing, and parse errors are printed and swallowed.
     */
    fun addNewInAppToDismissForever(params: ReadableMap) {
        try {
            val inApp = OblazoInAppParse.getInApp(params)
            val dismissForever = inApp.properties != null && inApp.properties?.dismissForever == true
            if (dismissForever) {
                PopUpUtils.addNewInAppToDismissForever(context, inApp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a click event. onClick calls it after the click has been handled.
     */
    fun eventClickInAppRequest(inApp: InApp) {
        EventUtils.sendEventClick(context, inApp)
    }

    /**
     * Asks the SDK for the topic list and returns the JSON as a map. If the error model or its
     * code is null, errorCode is left out and errorMessage is null.
     */
    fun topicsList(onSuccess: Callback?, onError: Callback?) {
        InAppOblazo.topicsList(context, object : BaseCallback() {
            override fun onSuccess(jsonObject: JSONObject) {
                onSuccess?.invoke(OblazoPushParse.jsonToMap(jsonObject))
            }

            override fun onFail(errorModel: ErrorModel?) {
                val map: WritableMap = Arguments.createMap()
                errorModel?.errorCode?.errorId?.let { map.putInt("errorCode", it) }
                map.putString("errorMessage", errorModel?.errorMessage?.errorMessage)
                onError?.invoke(map)
            }
        })
    }

    /**
     * Subscribes to the given topics and passes the SDK's topic-code string straight to onSuccess.
     * Errors are shaped the same way as in topicsList.
     */
    fun topicsSubscribe(topics: Array<String>, onSuccess: Callback?, onError: Callback?) {
        InAppOblazo.topicsSubscribe(context, topics, object : InAppTopicCallback() {
            override fun onSuccess(topicCodes: String) {
                onSuccess?.invoke(topicCodes)
            }

            override fun onError(errorModel: InAppErrorModel?) {
                val map: WritableMap = Arguments.createMap()
                errorModel?.errorCode?.errorId?.let { map.putInt("errorCode", it) }
                map.putString("errorMessage", errorModel?.errorMessage?.errorMessage)
                onError?.invoke(map)
            }
        })
    }

    /**
     * Mirror of topicsSubscribe for unsubscribing. It uses the same callback type and the same
     * error map.
     */
    fun topicsUnsubscribe(topics: Array<String>, onSuccess: Callback?, onError: Callback?) {
        InAppOblazo.topicsUnsubscribe(context, topics, object : InAppTopicCallback() {
            override fun onSuccess(topicCodes: String) {
                onSuccess?.invoke(topicCodes)
            }

            override fun onError(errorModel: InAppErrorModel?) {
                val map: WritableMap = Arguments.createMap()
                errorModel?.errorCode?.errorId?.let { map.putInt("errorCode", it) }
                map.putString("errorMessage", errorModel?.errorMessage?.errorMessage)
                onError?.invoke(map)
            }
        })
    }

    /**
     * Shows an in-app as a popup over the current activity and reports each stage as a device
     * event instead of through callbacks. If either the in-app code or the app key is missing,
     * nothing is shown and no event is emitted. In that case inAppGet would report an error
     * instead.
     */
    fun showPopup(params: ReadableMap) {
        val inAppCode = if (params.hasKey("inAppCode")) params.getString("inAppCode") else null
        var appKey = CorePreferenceUtils.getAppKey(context)

        var closeImageButton: ImageButton? = null
        // A custom close button is made only when "imageCloseButtonName" is given. The drawable is
        // looked up by name in the app's own package.
        if (params.hasKey("imageCloseButtonName")) {
            val imageCloseButtonName: String? = params.getString("imageCloseButtonName")
            closeImageButton = ImageButton(context)
            closeImageButton.setBackgroundColor(Color.TRANSPARENT)
            closeImageButton.setImageResource(
                context.resources.getIdentifier(
                    imageCloseButtonName,
                    "drawable",
                    context.packageName
                )
            )
        }
        // A non-empty "appKey" param replaces the stored key.
        appKey = if (params.hasKey("appKey") && params.getString("appKey") != "") {
            params.getString("appKey")
        } else {
            appKey
        }

        val urlInApp: String = if (params.hasKey("domainInApp")) {
            params.getString("domainInApp").toString()
        } else {
            "https://device-api.oblazo.com/v2"
        }

        // Both flags are false unless the key exists and holds true.
        val closeIconDisabled = params.hasKey("closeIconDisabled") && params.getBoolean("closeIconDisabled")
        val closePopupWhenClicked = params.hasKey("closePopupWhenClicked") && params.getBoolean("closePopupWhenClicked")

        // We retrieve the rootView from the current activity
        val rootView = context.currentActivity?.findViewById<View?>(android.R.id.content)?.rootView

        // show popup
        if (inAppCode != null && appKey != null) {
            // Unlike inAppGet, the external id is set before the builder is created, and no debug
            // log level is set.
            setExternalCode(context, appKey)
            val builder = InAppConfiguration.Builder(appKey)
            builder.setUrlInAppApi(urlInApp)
            builder.setClosePopupWhenClicked(closePopupWhenClicked)

            val configuration = builder.build()
            ServiceUtils.registerServices(context, configuration)

            // update configuration
            configuration.updateConfiguration(context)
            InAppOblazo.showPopUp(
                configuration,
                context,
                rootView,
                inAppCode,
                closeImageButton,
                closeIconDisabled,
                object: ShowInAppCallback() {
                    // The loaded in-app is read back from the local InAppDatabase by inAppCode,
                    // opening it on each call. If the DAO is null, the lookup is skipped and
                    // inAppToMap gets null.
                    override fun onLoad(url: String,  webView: WebView) {
                        val map: WritableMap = Arguments.createMap()
                        val mInAppDao = InAppDatabase(context).open().mInAppDao
                        val mInAppModel = mInAppDao?.searchInApp(inAppCode)

                        map.putMap("inApp", OblazoInAppParse.inAppToMap(mInAppModel))
                        map.putString("callback", "onLoad")
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(OBLAZO_CALLBACK_SUCCESS_POPUP, map)
                    }

                    // Sent under OBLAZO_CALLBACK_ERROR_POPUP with callback "didTouchWithAction".
                    // "action" is null when the click carried none.
                    override fun didClicked(inApp: InApp, action: InAppAction?) {
                        super.didClicked(inApp, action)
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "didTouchWithAction")
                        map.putMap("action", action?.let { OblazoInAppParse.inAppActionToMap(it) })
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(OBLAZO_CALLBACK_ERROR_POPUP, map)
                    }

                    // Reports the time showTime passed in, together with the in-app re-read from
                    // the database the same way as in onLoad.
                    override fun onShowTimeFinished(url: String, webView: WebView, showTime: Int) {
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "onShowTimeFinished")
                        val mInAppDao = InAppDatabase(context).open().mInAppDao
                        val mInAppModel = mInAppDao?.searchInApp(inAppCode)

                        map.putMap("inApp", OblazoInAppParse.inAppToMap(mInAppModel))
                        map.putInt("time", showTime)
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(OBLAZO_CALLBACK_ERROR_POPUP, map)
                    }

                    // didDismissed and didClosed run their base handlers and then emit only a
                    // callback name, with no in-app data.
                    override fun didDismissed() {
                        super.didDismissed()
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "didDismissed")
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(OBLAZO_CALLBACK_ERROR_POPUP, map)
                    }

                    override fun didClosed() {
                        super.didClosed()
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "didClosed")
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(OBLAZO_CALLBACK_ERROR_POPUP, map)
                    }

                    // This callback and the three after it run their base handlers, then pass a
                    // callback name, the in-app and the error model to
                    // OblazoInAppParse.setPopupCallback.
                    override fun didExpired(inApp: InApp?, errorModel: InAppErrorModel?) {
                        super.didExpired(inApp, errorModel)
                        OblazoInAppParse.setPopupCallback(
                            context,
                            "didExpired",
                            inApp, errorModel
                        )
                    }

                    override fun didClickOut(inApp: InApp, errorModel: InAppErrorModel) {
                        super.didClickOut(inApp, errorModel)
                        OblazoInAppParse.setPopupCallback(
                            context,
                            "didClickOut",
                            inApp, errorModel
                        )
                    }

                    override fun didShowManyTimes(inApp: InApp?, errorModel: InAppErrorModel?) {
                        super.didShowManyTimes(inApp, errorModel)
                        OblazoInAppParse.setPopupCallback(
                            context,
                            "didShowManyTimes",
                            inApp, errorModel
                        )
                    }

                    override fun didDismissForever(inApp: InApp?, errorModel: InAppErrorModel?) {
                        super.didDismissForever(inApp, errorModel)
                        OblazoInAppParse.setPopupCallback(
                            context,
                            "didDismissForever",
                            inApp, errorModel
                        )
                    }

                    // Only the first error in the list is forwarded to JS.
                    override fun didFormError(inApp: InApp?, errors: java.util.ArrayList<InAppErrorModel?>?) {
                        super.didFormError(inApp, errors)
                        OblazoInAppParse.setPopupCallback(context, "didFormError", inApp, errors?.get(0))
                    }

                    // Sent with callback "formSubmit" under the success event name, like onLoad
                    // and onSuccess.
                    override fun didFormSubmit(inApp: InApp?) {
                        super.didFormSubmit(inApp)
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "formSubmit")
                        map.putMap("inApp", OblazoInAppParse.inAppToMap(inApp))
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(OBLAZO_CALLBACK_SUCCESS_POPUP, map)
                    }

                    override fun onSuccess(inApp: InApp?) {
                        super.onSuccess(inApp)
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "onSuccess")
                        map.putMap("inApp", OblazoInAppParse.inAppToMap(inApp))
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(OBLAZO_CALLBACK_SUCCESS_POPUP, map)
                    }

                    // Builds a popup error whose detail joins both URLs; for example, "a" and "b"
                    // give "a / b". It is emitted with callback "failed".
                    override fun onFail(url: String, webView: WebView, failingUrl: String) {
                        val map: WritableMap = Arguments.createMap()
                        map.putString("callback", "failed")
                        map.putMap(
                            "error",
                            OblazoInAppParse.inAppErrorToMap(
                                InAppErrorModel(
                                    InAppErrorCode.INAPP_POPUP_ERROR,
                                    InAppErrorMessage.INAPP_POPUP_ERROR,
                                    "$url / $failingUrl"
                                )
                            )
                        )
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit(OBLAZO_CALLBACK_ERROR_POPUP, map)
                    }
                }
            )
        }
    }

    /**
     * Creates the external id only when a device id is stored and no non-empty external id exists
     * yet. It is an HMAC-SHA256 computed from appKey and deviceId, then saved, so later calls keep
     * the first value even if a different appKey is used.
     */
    fun setExternalCode(reactContext: ReactApplicationContext, appKey: String) {
        val deviceId = CorePreferenceUtils.getDeviceId(reactContext)
        if (deviceId != null) {
            var externalId = CorePreferenceUtils.getExternalId(reactContext)
            if (externalId == null || externalId.length == 0) {
                externalId = DeviceUtils.hMac(reactContext, "HmacSHA256", appKey, deviceId)
                CorePreferenceUtils.setExternalId(reactContext, externalId)
            }
        }
    }

    /**
     * Event names that JS listeners subscribe to. Since several kinds of event share each name,
     * listeners tell them apart by the "callback" field.
     */
    companion object {
        const val OBLAZO_CALLBACK_SUCCESS_POPUP = "oblazoCallbackSuccessPopup"
        const val OBLAZO_CALLBACK_ERROR_POPUP = "oblazoCallbackErrorPopup"
    }
}
