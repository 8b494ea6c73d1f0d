/*
 * Bridges a React Native JavaScript layer to the Android push SDK, covering permissions, init,
 * device state, topics, login, in-app, inbox and customer data. Each React method reads its
 * ReadableMap or ReadableArray arguments and calls an SDK entry point or a helper plugin module.
 * It then hands the JS callbacks to a small closure object or to that helper, which reports the
 * result later. Two flows push data to JS on their own through RCTDeviceEventEmitter: the launch
 * push emitted by init, and messages delivered through the OblazoFirebaseInterface override. Apart
 * from the context, the only state is the static interface slot in the companion, which every
 * instance shares.
 */
package com.oblazo.reactnative

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oblazo.android.Oblazo
import com.oblazo.android.commons.Constants
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils
import com.oblazo.android.push.Configuration
import com.oblazo.android.push.models.Push
import com.oblazo.android.push.utils.PushServiceUtils
import com.oblazo.android.push.utils.ServiceUtils
import com.eltavia.OblazoInAppReactNativePluginModule
import com.eltavia.interfaces.OblazoFirebaseInterface
import com.eltavia.utils.OblazoPushParse
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * React Native Module
 *
 * @constructor
 * @param reactContext The react application context
 */
class EltaViaModule(val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    OblazoFirebaseInterface {

    /**
     * Static members shared by every module instance: the init parameter keys, a mutable interface
     * slot and a permission-result hook that works without a module instance.
     */
    companion object {
        //init params
        private const val JSON_APP_KEY = "appKey"
        /**
         * Keys looked up in the map passed to init. appKey and senderId are required; each of the
         * others is applied only when the key is present, so an absent key leaves the SDK's own
         * default in place.
         */
        private const val JSON_SENDER_ID = "senderId"
        private const val JSON_PRODUCT_NAME = "productName"
        private const val JSON_PRODUCT_VERSION = "productVersion"
        private const val JSON_REQUEST_LOCATION = "requestLocation"
        private const val JSON_URL_DEVICE_API = "urlDeviceApi"
        private const val JSON_URL_INAPP_API = "urlInAppApi"
        private const val JSON_URL_INBOX_API = "urlInboxApi"
        private const val JSON_WIFI_FILTER = "wifiFilterEnabled"
        private const val JSON_SET_AUTO_REQUEST_PUSH_PERMISSION = "autoRequestPushPermission"
        private const val JSON_SET_ALWAYS_LAUNCH_ON_INIT = "alwaysLaunchOnInit"
        private const val JSON_AVOID_CYPHER = "avoidCypher"

        //listeners
        var oblazoInterface: OblazoFirebaseInterface? = null

        /**
         * Oblazo onRequestPermissionsResult callback
         *
         * @param requestCode The request code
         * @param permissions The permissions list
         * @param grantResults The result list
         * @param context The context
         */
        fun onRequestPermissionsResult(
            context: Context,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            // Passes the permission result unchanged to the SDK. requestPushPermission asks
            // through the activity, so this is the route by which that result, tagged with
            // Constants.REQUEST_PUSH_PERMISSION_CODE, can reach the SDK.
            Oblazo.onRequestPermissionsResult(
                context,
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    /**
     * Fire-and-forget: no callback is taken and nothing is returned to JS, so JS learns the
     * outcome only by calling getPushPermissionStatus afterwards.
     */
    @ReactMethod
    fun requestPushPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so on older devices the
        // method does nothing at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //android 13 (Tiramisu)
            try {
                val permissions = ArrayList<String>()
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                // With no current activity (for example while the app is in the background) the
                // request is skipped without any error.
                reactContext.currentActivity?.let {
                    ActivityCompat.requestPermissions(it, permissions.toTypedArray(), Constants.REQUEST_PUSH_PERMISSION_CODE)
                }
            } catch (e: java.lang.Exception) {
                // Failures are only printed to the log; JS receives no signal.
                e.printStackTrace()
            }
        }
    }

    /**
     * Reports a map with one key, STATUS, set to "granted" or "denied". For example, an API 30
     * device with notifications switched off in settings yields {STATUS: "denied"}.
     */
    @ReactMethod
    fun getPushPermissionStatus(
        onSuccess: Callback?,
        onError: Callback?
    ) {
        val returnData: WritableMap = Arguments.createMap()
        try {
            // From API 33 the answer comes from the runtime permission; on older versions there is
            // no such permission, so the notification manager's enabled flag is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                //android 13 (Tiramisu)
                if (ContextCompat.checkSelfPermission(
                        reactContext,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    returnData.putString("STATUS", "denied");
                } else {
                    returnData.putString("STATUS", "granted");
                }
            } else {
                //features available for previous versions
                with(NotificationManagerCompat.from(reactContext)) {
                    if (areNotificationsEnabled()) {
                        returnData.putString("STATUS", "granted");
                    } else {
                        returnData.putString("STATUS", "denied");
                    }
                }
            }
            // Both callbacks are optional; a null onSuccess means the computed status is simply
            // dropped.
            if (onSuccess != null) {
                onSuccess(returnData)
            }
        } catch (e: Exception) {
            if (onError != null) {
                // Any exception is reported by its localized message, which can itself be null.
                onError(e.localizedMessage)
            }
        }
    }

    /**
     * Initializes Oblazo.
     *
     * @param params The parameters
     * @param onOblazoInitialized The oblazo initialized callback
     * @param onError The error callback
     */
    @ReactMethod
    fun init(
        params: ReadableMap,
        onOblazoInitialized: Callback?,
        onError: Callback?
    ) {
        // Order matters: the configuration is fully built from params before Oblazo.init runs, and
        // the launch push is emitted last.
        try {
            var requestLocation = false
            // hasKey is checked first so an absent key becomes null before the blank check, rather
            // than being looked up on a missing key.
            val appKey =
                if (params.hasKey(JSON_APP_KEY)) params.getString(JSON_APP_KEY) else null
            val senderId =
                if (params.hasKey(JSON_SENDER_ID)) params.getString(JSON_SENDER_ID) else null
            // A missing or blank appKey or senderId ends init silently: neither
            // onOblazoInitialized nor onError is called, and no push event is emitted.
            if (appKey == null || appKey.isBlank()) return
            if (senderId == null || senderId.isBlank()) return
            val configuration = Configuration.Builder(appKey, senderId)
            // Defaults for the product fields. A key that is present with a null value falls back
            // to them through the elvis operator, so the configuration never receives null here.
            var productName = "reactnative"
            var productVersion = "2.8.0"
            if (params.hasKey(JSON_PRODUCT_NAME)) productName =
                params.getString(JSON_PRODUCT_NAME) ?: productName
            if (params.hasKey(JSON_PRODUCT_VERSION)) productVersion =
                params.getString(JSON_PRODUCT_VERSION) ?: productVersion
            configuration.setProductName(productName)
            configuration.setProductVersion(productVersion)
            // The activity currently hosting React Native becomes the default activity by class
            // name; with no current activity the builder keeps its own default.
            reactContext.currentActivity?.let {
                configuration.setDefaultActivity(it.javaClass.name)
            }
            if (params.hasKey(JSON_REQUEST_LOCATION)) {
                // Kept in a local as well as in the configuration so the same value can be handed
                // to the init closure.
                requestLocation = params.getBoolean(JSON_REQUEST_LOCATION)
                configuration.setAutoRequestPermissionLocation(params.getBoolean(JSON_REQUEST_LOCATION))
            }
            if (params.hasKey(JSON_WIFI_FILTER)) {
                configuration.wifiFilterEnabled(params.getBoolean(JSON_WIFI_FILTER))
            }
            if (params.hasKey(JSON_URL_DEVICE_API)) {
                configuration.setUrlDeviceApi(params.getString(JSON_URL_DEVICE_API))
            }
            if (params.hasKey(JSON_URL_INBOX_API)) {
                configuration.setUrlInboxApi(params.getString(JSON_URL_INBOX_API))
            }
            if (params.hasKey(JSON_URL_INAPP_API)) {
                // The in-app API URL bypasses the Configuration builder and is written straight to
                // the in-app preferences; a null value writes nothing.
                params.getString(JSON_URL_INAPP_API)?.let { InAppPreferenceUtils.setInAppApiURL(reactContext, it) }
            }
            if (params.hasKey(JSON_SET_AUTO_REQUEST_PUSH_PERMISSION)) {
                configuration.setAutoRequestPushPermission(params.getBoolean(JSON_SET_AUTO_REQUEST_PUSH_PERMISSION))
            }
            if (params.hasKey(JSON_SET_ALWAYS_LAUNCH_ON_INIT)) {
                configuration.setAlwaysLaunchOnInit(params.getBoolean(JSON_SET_ALWAYS_LAUNCH_ON_INIT))
            }
            if (params.hasKey(JSON_AVOID_CYPHER)) {
                configuration.setAvoidCypher(params.getBoolean(JSON_AVOID_CYPHER))
            }
            // The location flag also goes to EltaViaModuleInitClosure, so it is false whenever the
            // key is absent, even if the SDK defaults differ.
            Oblazo.init(
                reactContext,
                configuration.build(),
                EltaViaModuleInitClosure(
                    reactContext,
                    this,
                    onOblazoInitialized,
                    AtomicReference(requestLocation),
                    onError
                )
            )
            // This emits right after Oblazo.init is called, without waiting for the init
            // callback. It sends null when the current activity was not launched from a push.
            onGetPushListener(launchPush)
        } catch (e: Exception) {
            // Catches failures raised while reading params, such as a value of the wrong type for
            // getBoolean, as well as any thrown by Oblazo.init itself.
            onError?.invoke(e.message)
        }
    }

    /**
     * Gets the package name
     *
     * @param onSuccess The success callback
     */
    @ReactMethod
    fun getPackageName(onSuccess: Callback?) {
        // Returns the app's package name string to JS; nothing is called when the callback is
        // null.
        if (reactContext.packageName != null && onSuccess != null) {
            onSuccess(reactContext.packageName)
        }
    }

    /**
     * Creates the device in the oblazo's platform
     *
     * @param onSuccess The onDeviceEnabled callback
     * @param onError The error callback
     */
    @ReactMethod
    fun deviceEnable(onSuccess: Callback?, onError: Callback?) {
        // The enable result is delivered only through EltaViaModuleDeviceEnableClosure.
        Oblazo.deviceEnable(reactContext, EltaViaModuleDeviceEnableClosure(onSuccess, onError, reactContext))
    }

    /**
     * Disables the device
     *
     * @param onSuccess The success callback
     * @param onError The error callback
     */
    @ReactMethod
    fun deviceDisable(onSuccess: Callback?, onError: Callback?) {
        // The disable result is delivered only through EltaViaModuleDeviceDisableClosure.
        Oblazo.deviceDisable(reactContext, EltaViaModuleDeviceDisableClosure(onSuccess, onError, reactContext))
    }

    /**
     * Gets the topics list subscribed by the device
     *
     * @param onSuccess The success callback
     * @param onError The error callback
     */
    @ReactMethod
    fun topicsList(onSuccess: Callback?, onError: Callback?) {
        // The topic list is delivered only through EltaViaModuleTopicsListClosure.
        Oblazo.topicsList(reactContext, EltaViaModuleTopicsListClosure(onSuccess, onError))
    }

    /**
     * Subscribes to topics
     *
     * @param params JSONArray with string of the topics
     */
    @ReactMethod
    fun topicsSubscribe(
        params: ReadableArray,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // The array form of the topics is parsed with parseTopicArray;
        // topicsSubscribeWithStringParams parses the same argument type with parseTopicString and
        // uses its own closure class.
        val topics = OblazoPushParse.parseTopicArray(params)
        Oblazo.topicsSubscribe(
            reactContext,
            topics,
            EltaViaModuleTopicsSubscribeClosure(onSuccess, onError)
        )
    }

    /**
     * Subscribes to topics
     *
     * @param params JSONArray with string of the topics
     */
    @ReactMethod
    fun topicsSubscribeWithStringParams(
        params: ReadableArray,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Same SDK subscribe call as topicsSubscribe; only the parser and the closure that reports
        // the result differ.
        val topics = OblazoPushParse.parseTopicString(params)
        Oblazo.topicsSubscribe(
            reactContext,
            topics,
            EltaViaModuleTopicsSubscribeWithStringParamsClosure(onSuccess, onError)
        )
    }

    /**
     * Unsubscribe from topics
     *
     * @param params JSONArray with string of the topics
     */
    @ReactMethod
    fun topicsUnsubscribe(
        params: ReadableArray,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Mirrors topicsSubscribe: parseTopicArray feeds the SDK unsubscribe call, and the result
        // comes back through its closure.
        val topics = OblazoPushParse.parseTopicArray(params)
        Oblazo.topicsUnsubscribe(
            reactContext,
            topics,
            EltaViaModuleTopicsUnsubscribeClosure(onSuccess, onError)
        )
    }

    /**
     * Unsubscribe from topics
     *
     * @param params JSONArray with string of the topics
     */
    @ReactMethod
    fun topicsUnsubscribeWithStringParams(
        params: ReadableArray,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // String-parameter variant of unsubscribe, paired with parseTopicString just as in the
        // subscribe case.
        val topics = OblazoPushParse.parseTopicString(params)
        Oblazo.topicsUnsubscribe(
            reactContext,
            topics,
            EltaViaModuleTopicsUnsubscribeWithStringParamsClosure(onSuccess, onError)
        )
    }

    /**
     * Allow to get notification that launch the app.
     *
     * @param onSuccess The success callback, it contains the notification that launch the app.
     */
    @ReactMethod
    fun getPush(onSuccess: Callback?) {
        // launchPush is recomputed on each call, so this reflects the intent of whichever activity
        // is current at that moment.
        val intentPush = launchPush
        if (onSuccess != null) {
            // The callback always receives a value: the converted push map, or null when there is
            // no launch push.
            onSuccess(if (intentPush != null) OblazoPushParse.pushToMap(intentPush) else null)
        }
    }

    /**
     * Derived, not stored: follows current activity, then its intent, then the extras bundle, then
     * the push extra key. The first missing link makes the result null.
     */
    private val launchPush: Push?
        /**
         * Gets the intent bundle
         *
         * @return [Push]
         */
        get() {
            val currentActivity = reactContext.currentActivity ?: return null
            val intent = currentActivity.intent ?: return null
            val bundle = intent.extras ?: return null
            return if (bundle.containsKey("com.oblazo.android.EXTRA_PUSH")) {
                if (reactContext != null) {
                    // The push is built from the string stored under the extra key together with
                    // the React context.
                    Push(reactContext, bundle.getString("com.oblazo.android.EXTRA_PUSH"))
                } else {
                    Push(bundle.getString("com.oblazo.android.EXTRA_PUSH"))
                }
            } else null
        }

    /**
     * Returns a callback with the notification that launch the app
     *
     * @param push The notification object
     */
    private fun onGetPushListener(push: Push?) {
        // Sends the "onGetPushListener" event to JS listeners. The payload is null when no push is
        // present, so JS handlers must accept null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                "onGetPushListener",
                if (push != null) OblazoPushParse.pushToMap(push) else null
            )
    }

    /**
     * Notifies to the plugin a received message
     *
     * @param messageJson
     */
    override fun onMessageReceived(messageJson: JSONObject) {
        // Called from the SDK side through OblazoFirebaseInterface. It forwards each message to JS
        // as the "onMessageReceived" event.
        val params: WritableMap = Arguments.createMap()
        // The payload reaches JS as a JSON string under "notification", the same key
        // isOblazoPushNotification and isPushSecure read back.
        params.putString("notification", messageJson.toString())
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onMessageReceived", params)
    }

    @ReactMethod
    fun getToken(
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // The token is delivered only through the closure, whose constructor takes onError before
        // onSuccess, the reverse of the other closures here.
        ServiceUtils.getPushToken(reactContext, EltaViaModuleGetTokenClosure(onError, onSuccess))
    }

    @ReactMethod
    fun isOblazoPushNotification(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // With no "notification" key, or a null value, the payload stays an empty JSONObject. The
        // Push built from it then has no appKey and takes the error path.
        var notificationPayload = JSONObject()
        if (params.hasKey("notification")) {
            val str = params.getString("notification")
            if (str != null) {
                // A string that is not valid JSON makes the JSONObject constructor throw; nothing
                // in this method catches it.
                notificationPayload = JSONObject(str)
            }
        }

        val notification = Push(reactContext, notificationPayload)
        // A payload counts as an Oblazo push exactly when the parsed Push carries an appKey.
        if (notification.appKey != null) {
            if (onSuccess != null) {
                onSuccess(true)
            }
        } else {
            // onSuccess receives only true; a payload that is not from this SDK is reported
            // through onError with a fixed message instead of false.
            onError?.invoke("Not a Oblazo Push")
        }
    }

    @ReactMethod
    fun isPushSecure(params: ReadableMap, onSuccess: Promise?) {
        // The payload is parsed the same way as in isOblazoPushNotification.
        var notificationPayload = JSONObject()
        if (params.hasKey("notification")) {
            val str = params.getString("notification")
            if (str != null) {
                notificationPayload = JSONObject(str)
            }
        }

        val notification = Push(reactContext, notificationPayload)
        if (notification.appKey != null) {
            // For an SDK push, the promise resolves with the SDK's own security check on the
            // parsed push.
            onSuccess?.resolve(PushServiceUtils.isPushSecure(reactContext, notification))
        } else {
            // The promise is never rejected: non-Oblazo payloads resolve to false.
            onSuccess?.resolve(false)
        }
    }

    @ReactMethod
    fun sendCustomEvent(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // event is null when the key is absent and is passed on as null to the SDK.
        val event =
            if (params.hasKey("event")) params.getString("event") else null
        val customData = if (params.hasKey("customData")) {
            // customData is rebuilt from the string form of the ReadableMap, so the JSONObject
            // holds whatever that text form parses to.
            JSONObject("${params.getMap("customData")}")
        } else {
            null
        }
        // The result of sending the event reaches JS only through the closure, which also gets the
        // context.
        Oblazo.sendCustomEvent(
            reactContext,
            event,
            customData,
            EltaViaModuleSendCustomEventClosure(onSuccess, onError, reactContext)
        )
    }

    @ReactMethod
    fun logIn(params: String, onSuccess: Callback?, onError: Callback?) {
        // The string argument is passed to the SDK login unchanged.
        Oblazo.logIn(reactContext, params, EltaViaModuleLogInClosure(onSuccess, onError, reactContext))
    }

    @ReactMethod
    fun logOut(onSuccess: Callback?, onError: Callback?) {
        // Logout takes no arguments from JS apart from the callbacks.
        Oblazo.logOut(reactContext, EltaViaModuleLogOutClosure(onSuccess, onError, reactContext))
    }

    @ReactMethod
    fun showPopUp(params: ReadableMap) {
        // Each in-app call builds a new helper module around the same context, so no in-app state
        // is held in this class between calls.
        OblazoInAppReactNativePluginModule(reactContext).showPopup(params)
    }

    @ReactMethod
    fun getInAppModel(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // The in-app model lookup is delegated, callbacks included, to the helper.
        OblazoInAppReactNativePluginModule(reactContext).inAppGet(params, onSuccess, onError)
    }

    @ReactMethod
    fun inAppGetHtml(url: String, onSuccess: Callback) {
        // onSuccess is non-null here, unlike most callbacks in this class, because it is handed
        // straight to the helper.
        OblazoInAppReactNativePluginModule(reactContext).inAppGetHtml(url, onSuccess)
    }

    @ReactMethod
    fun onClick(params: ReadableMap) {
        OblazoInAppReactNativePluginModule(reactContext).onClick(params)
    }

    @ReactMethod
    fun addNewInAppToDismissForever(params: ReadableMap) {
        OblazoInAppReactNativePluginModule(reactContext).addNewInAppToDismissForever(params)
    }

    @ReactMethod
    fun eventPrintInAppRequest(params: ReadableMap) {
        OblazoInAppReactNativePluginModule(reactContext).eventPrintInAppRequest(params)
    }

    @ReactMethod
    fun inAppTopicsList(onSuccess: Callback?, onError: Callback?) {
        OblazoInAppReactNativePluginModule(reactContext).topicsList(onSuccess, onError)
    }

    @ReactMethod
    fun inAppTopicsSubscribe(
        params: ReadableArray,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Unlike the push topic methods, the in-app topic calls always parse with
        // parseTopicString.
        val topics = OblazoPushParse.parseTopicString(params)
        OblazoInAppReactNativePluginModule(reactContext).topicsSubscribe(
            topics,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun inAppTopicsUnsubscribe(
        params: ReadableArray,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Same parsing as inAppTopicsSubscribe, routed to the helper's unsubscribe.
        val topics = OblazoPushParse.parseTopicString(params)
        OblazoInAppReactNativePluginModule(reactContext).topicsUnsubscribe(
            topics,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun getInbox(
        params: ReadableMap?,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Inbox calls also build a fresh helper each time; this class keeps nothing for
        // getNextPage to continue from.
        OblazoInboxReactNativePluginModule(reactContext).getInbox(params, onSuccess, onError)
    }

    @ReactMethod
    fun getMessageCount(
        params: ReadableMap?,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // params may be null and is passed through as given.
        OblazoInboxReactNativePluginModule(reactContext).getMessageCount(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun getNextPage(onSuccess: Callback?, onError: Callback?) {
        OblazoInboxReactNativePluginModule(reactContext).getNextPage(onSuccess, onError)
    }

    @ReactMethod
    fun massiveEditNotificationsWithSendingIdsList(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // The whole params map goes to the helper; this class does not inspect the list of sending
        // ids.
        OblazoInboxReactNativePluginModule(reactContext).massiveEditNotificationsWithSendingIdsList(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun getInfoFromNotificationWithSendingId(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        OblazoInboxReactNativePluginModule(reactContext).getInfoFromNotificationWithSendingId(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun modifyStatusFromNotificationWithSendingId(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        OblazoInboxReactNativePluginModule(reactContext).modifyStatusFromNotificationWithSendingId(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun getCustomer(onSuccess: Callback?, onError: Callback?) {
        // Customer calls follow the same pattern: a new customer helper per call, with callbacks
        // passed through.
        OblazoCustomerReactNativePluginModule(reactContext).getCustomer(onSuccess, onError)
    }

    @ReactMethod
    fun getCustomerInformation(
        params: ReadableArray?,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // A nullable array of fields is forwarded unchanged.
        OblazoCustomerReactNativePluginModule(reactContext).getCustomerInformation(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun sendCustomerCustomEvent(
        params: ReadableMap?,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Distinct from sendCustomEvent above: this goes through the customer helper, not the push
        // SDK.
        OblazoCustomerReactNativePluginModule(reactContext).sendCustomEvent(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun link(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // Linking goes through logIn with the external id; EltaViaModuleLinkClosure receives the
        // resolved channel to finish the link.
        val externalId = params.getString("externalId")
        // The channel string is mapped before login, so the closure already holds a Channel value
        // when it runs.
        val channel = getChannel(params.getString("channel"))
        Oblazo.logIn(
            reactContext,
            externalId,
            EltaViaModuleLinkClosure(this, channel, onSuccess, onError, reactContext)
        )
    }

    @ReactMethod
    fun unlink(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // Same channel mapping as link, with an unknown or missing name treated as push.
        val channel = getChannel(params.getString("channel"))
        // Unlinking goes through logOut; the channel is carried in EltaViaModuleUnlinkClosure.
        Oblazo.logOut(
            reactContext,
            EltaViaModuleUnlinkClosure(this, channel, onSuccess, onError, reactContext)
        )
    }

    /**
     * Maps the JS channel name to the enum. "inapp" gives INAPP and "chat" gives CHAT; anything
     * else, including null or "email", gives PUSH.
     */
    private fun getChannel(channel: String?): Channel {
        return when (channel) {
            "inapp" -> {
                Channel.INAPP
            }
            "chat" -> {
                Channel.CHAT
            }
            else -> {
                Channel.PUSH
            }
        }
    }

    @ReactMethod
    fun assignOrUpdateValueToCustomerFields(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Field updates are handed, callbacks included, to the customer helper.
        OblazoCustomerReactNativePluginModule(reactContext).updateValueToCustomerFields(
            params,
            onSuccess,
            onError
        )
    }

    @ReactMethod
    fun deleteValuesFromCustomerFields(
        params: ReadableMap,
        onSuccess: Callback?,
        onError: Callback?
    ) {
        // Field deletions are delegated to the customer helper in the same way.
        OblazoCustomerReactNativePluginModule(reactContext).deleteValuesFromCustomerFields(
            params,
            onSuccess,
            onError
        )
    }

    /**
     * React Native registers the module under this name, so JS reaches it as OblazoReactNative and
     * not by the class name.
     */
    override fun getName(): String {
        return "OblazoReactNative"
    }
}
