/*
 * Helpers for Firebase push messages: they read the cached token, decide whether a message carries
 * this app's key, show the notification and keep the registered token current. A message's data
 * map is turned into a JSONObject and parsed into a Push, and a notification is shown only when
 * push.appKey equals the key from CorePreferenceUtils. pushNotificationOblazo logs the sender and
 * recipient and then hands the data to showNotification. When a notification helper class is
 * found, showNotification also forwards the push to it by reflection. setPushToken works
 * asynchronously through a PushTokenCallback.
 */
package com.oblazo.android.push.utils

import android.app.ActivityManager
import android.content.Context

import com.google.firebase.messaging.RemoteMessage
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.CoreValidations
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.Utils
import com.oblazo.android.push.callbacks.PushTokenCallback
import com.oblazo.android.push.models.DeviceStatus
import com.oblazo.android.push.models.Push
import com.oblazo.android.push.models.PushErrorModel
import com.oblazo.android.push.models.PushNotification

import java.lang.reflect.InvocationTargetException

import org.json.JSONException
import org.json.JSONObject

object FirebaseUtils {
    private const val TAG = "[IND]FirebaseUtils"

    /**
     * Function to get the Token push notification from Firebase
     * @param context Context
     */
    fun getFirebaseSharedPreferencesToken(context: Context): String? {
        var token: String? = null

        try {
            val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
            // The entry key is built from the sender id: for example, sender 123 gives |T|123|*.
            val sharedData: String? = sharedPreferences.getString("|T|" + PushPreferenceUtils.getSenderId(context) + "|*", "")
            // A missing entry yields the empty default, so null is returned. The stored value must
            // be a JSON object; a malformed one ends in the catch below, which also returns null.
            if (sharedData != null && sharedData != "") {
                val jsonObj = JSONObject(sharedData)
                if (jsonObj.has("token")) {
                    token = jsonObj.getString("token")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return token
    }

    /**
     * Function is Oblazo message from Firebase message
     *
     * @param context Context
     * @param remoteMessage RemoteMessage Firebase Message
     * @return is Oblazo message
     */
    fun isOblazoPush(context: Context?, remoteMessage: RemoteMessage): Boolean {
        // Each data entry becomes a string field of the JSON object.
        val json = JSONObject(remoteMessage.data)
        try {
            // Any failure while building the Push is caught and counts as not this app's message.
            // The result is true only when appKey is non-null, passes CoreValidations.isValidated
            // and equals the stored app key; with a null context the comparison is against null,
            // which gives false.
            val push = Push(context, json)
            push.appKey?.let {
                if (CoreValidations.isValidated(it)) {
                    if (push.appKey == context?.let { CorePreferenceUtils.getAppKey(it) }) {
                            return true
                        }
                    }
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Function is my service is running
     *
     * @param context Context
     * @param serviceClass Class<*> Oblazo message from Firebase message
     * @return boolean is running
     */
    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Since Android 8.0 this list holds only the caller's own services, which is enough to
        // check one of this app's classes. An empty list gives false.
        val runningServices = manager.getRunningServices(Int.MAX_VALUE)
        if (runningServices.isNotEmpty()) {
            for (service in runningServices) {
                if (service.service.className == serviceClass.name) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * @return Boolean? whether the notification was displayed, null without data
     */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun pushNotificationOblazo(context: Context, remoteMessage: RemoteMessage): Boolean? {
        Log(TAG, context)
            .d("""
            From: ${remoteMessage.from}
            To: ${remoteMessage.to}
            """.trimIndent()).writeLog()
        // An empty data map still goes through as {}, and showNotification then returns false
        // unless the Push carries an appKey matching the stored one.
        return remoteMessage.data?.let {
            showNotification(context, JSONObject(it))
        }
    }

    /**
     * Fetches the current token through ServiceUtils and compares it in onSuccess with the stored
     * one. For example, stored A and new B registers B, while stored A and new A only saves A
     * again. With nothing stored, the token is registered even when it is null.
     */
    fun setPushToken(context: Context) {
        val log = Log(TAG, context)
        ServiceUtils.getPushToken(context, object : PushTokenCallback() {
            override fun onSuccess(token: String?) {
                log.d("Refreshed token: $token").writeLog()
                // The token is registered when none is stored yet, or when it differs from the
                // stored one; either way the new token is then saved.
                if (PushPreferenceUtils.getPushToken(context) == null
                    || (token != null && token != PushPreferenceUtils.getPushToken(context))) {
                    // STATUS_DEFAULT is passed through to registerPushToken unchanged.
                    ServiceUtils.registerPushToken(context, token, DeviceStatus.STATUS_DEFAULT)
                }
                PushPreferenceUtils.setPushToken(context, token)
            }

            // A failure is only logged, and the stored token stays unchanged.
            override fun onError(pushErrorModel: PushErrorModel) {
                log.e(pushErrorModel.errorMessage.errorMessage).writeLog()
            }
        })
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun showNotification(context: Context, json: JSONObject): Boolean {
        val log = Log(TAG, context)
        try {
            log.i("Data: ${json.toString(4)}").writeLog()
            val push = Push(context, json)
            log.d("appKey: ${push.appKey}").writeLog()
            if (push.appKey != null) {
                if (push.appKey == CorePreferenceUtils.getAppKey(context)) {
                    PushNotification(push).showNotification(context)
                    // This runs after the regular notification has been shown. When the lookup
                    // returns a class, its showNotificationSDL(Context, String) method is called
                    // with the push in string form.
                    Utils.isImplementedClass("com.oblazo.android.auto.utils.NotificationUtils")?.let { auto ->
                        val method =
                            auto.getDeclaredMethod(
                                "showNotificationSDL",
                                Context::class.java,
                                String::class.java
                            )
                        method.invoke(auto, context, push.toString())
                    }

                    // The result is also true when no forwarding class is found, since only the
                    // app key decides it.
                    return true
                }
            }

        } catch (e: JSONException) {
            log.e(ErrorUtils.showError(ErrorCode.GENERAL_ERROR, "showNotification: ${e.localizedMessage}")).writeLog()
        }
        return false
    }
}
