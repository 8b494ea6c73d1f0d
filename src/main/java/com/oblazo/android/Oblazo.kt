/*
 * Holds the SDK's push operations. Each one builds a request from the context and what is stored
 * in preferences, then passes it to Client together with a callback, wrapping that callback when
 * follow-up work has to run after the result. init fetches the application configuration first and
 * registers the device only after that succeeds. The in-app topic calls merge push topics with
 * in-app ones, link and unlink sit on top of logIn and logOut, and permission results are reported
 * back to the platform as events.
 */
package com.oblazo.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.models.EventType
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.customer.CustomerOblazo
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.inapp.InAppOblazo
import com.oblazo.android.inapp.callbacks.InAppTopicCallback
import com.oblazo.android.inapp.callbacks.InAppTopicListCallback
import com.oblazo.android.inapp.models.InAppErrorModel
import com.oblazo.android.inapp.models.InAppTopic
import com.oblazo.android.push.Configuration
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.ApplicationRequest
import com.oblazo.android.push.api.requests.DeviceRequest
import com.oblazo.android.push.api.requests.EventRequest
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.callbacks.EventCallback
import com.oblazo.android.push.callbacks.InitCallBack
import com.oblazo.android.push.callbacks.TopicsCallback
import com.oblazo.android.push.models.Device
import com.oblazo.android.push.models.DeviceStatus
import com.oblazo.android.push.models.Permission
import com.oblazo.android.push.models.PermissionType
import com.oblazo.android.push.models.Topic
import com.oblazo.android.push.utils.FirebaseUtils
import com.oblazo.android.push.utils.PushValidations
import com.oblazo.android.push.utils.ServiceUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's entry point for push: device registration, topics, events, external id and
 * permissions.
 */
object Oblazo {
    const val TAG = "[IND]Oblazo"

    /**
     * Stores the configuration, applies the application's configuration from the platform and
     * registers the device: created on the first run, updated afterwards.
     */
    fun init(context: Context, configuration: Configuration, callback: InitCallBack?) {
        // Stores the caller's configuration against the context before any request is made; the
        // request below is built from the context alone.
        configuration.updateConfiguration(context)
        Client.getApplicationAll(ApplicationRequest(context), object : BaseCallback() {
            override fun onSuccess(data: JSONObject) {
                // The configuration returned by the platform is stored on top of the caller's,
                // except for the location auto-request flag, which keeps the caller's value.
                val applicationConfiguration = Configuration(data)
                applicationConfiguration.updateConfiguration(context, true)
                applicationConfiguration.autoRequestPermissionLocation = configuration.autoRequestPermissionLocation
                // The cast gives null when init receives an application or React context rather
                // than an activity.
                ServiceUtils.registerServices(context, context as? Activity, applicationConfiguration)
                // Registration happens only after the application configuration succeeds; if that
                // fails, init reports onErrorInitialized and sends no device request.
                registerDevice(context, callback)
            }

            override fun onFail(error: ErrorModel) {
                callback?.onErrorInitialized(error)
            }
        })
    }

    private fun registerDevice(context: Context, callback: InitCallBack?) {
        // Decided once, before the request: a stored id that is null or not in device-id format
        // (as on the first run) means POST a new device, otherwise PUT the existing one. The
        // callback uses this same value, whatever gets stored in the meantime.
        val newDevice = !PushValidations.isDeviceIdFormat(CorePreferenceUtils.getDeviceId(context))
        val deviceCallback = object : DeviceCallback(context) {
            override fun onSuccess(device: Device) {
                // Order on success: onNewUserRegistered (new devices only), then
                // onOblazoInitialized with the current permissions, then the push token is set.
                if (newDevice) {
                    callback?.onNewUserRegistered(device)
                }
                callback?.onOblazoInitialized(Permission.getPermissions(context), device)
                FirebaseUtils.setPushToken(context)
            }

            override fun onFail(error: ErrorModel) {
                callback?.onErrorInitialized(error)
            }
        }
        if (newDevice) {
            Client.postDevice(DeviceRequest(context), deviceCallback)
        } else {
            Client.putDevice(DeviceRequest(context), DeviceStatus.STATUS_DEFAULT, deviceCallback)
        }
    }

    fun deviceEnable(context: Context, callback: DeviceCallback?) {
        // The status goes both into the request and to putDevice; deviceDisable below does the
        // same with STATUS_DISABLE.
        Client.putDevice(DeviceRequest(context, DeviceStatus.STATUS_ENABLE), DeviceStatus.STATUS_ENABLE, callback)
    }

    fun deviceDisable(context: Context, callback: DeviceCallback?) {
        Client.putDevice(DeviceRequest(context, DeviceStatus.STATUS_DISABLE), DeviceStatus.STATUS_DISABLE, callback)
    }

    fun topicsList(context: Context, callback: TopicsCallback?) {
        Client.getDeviceTopics(DeviceRequest(context), OblazoTopicsListClosure(context, callback))
    }

    fun topicsSubscribe(context: Context, topics: Array<String>, callback: TopicsCallback?) {
        val request = DeviceRequest(context)
        // The same codes go into the request and into the closure that answers.
        request.setTopics(topics)
        Client.postDeviceTopics(request, OblazoTopicsSubscribeClosure(context, topics, callback))
    }

    fun topicsUnsubscribe(context: Context, topics: Array<String>, callback: TopicsCallback?) {
        val request = DeviceRequest(context)
        request.setTopics(topics)
        Client.deleteDeviceTopics(request, OblazoTopicsUnsubscribeClosure(context, topics, callback))
    }

    /**
     * The push topics given, followed by the application's in-app topics.
     */
    fun inAppTopicsList(context: Context, topics: Array<Topic>?, callback: TopicsCallback?) {
        // Null push topics become an empty array, so the answer may hold only in-app topics.
        val pushTopics = topics ?: arrayOf()
        InAppOblazo.topicsList(context, object : InAppTopicListCallback(context) {
            override fun onSuccess(topics: ArrayList<InAppTopic>?) {
                // A null in-app list adds nothing. Each in-app topic becomes a Topic on the INAPP
                // channel, keeping its code, name, visibility, subscription and parent.
                val inAppTopics = topics?.map { Topic(it.code, it.name, it.visible, it.subscribed, it.parentCode, Channel.INAPP) }
                callback?.onSuccess(pushTopics + (inAppTopics ?: emptyList()))
            }

            override fun onFail(error: ErrorModel) {
                callback?.onFail(error)
            }
        })
    }

    /**
     * Null codes send an empty array, and the callback then answers only the push topics.
     */
    fun inAppTopicsSubscribe(context: Context, topicCodeArray: Array<String>?, topics: Array<Topic>?, callback: TopicsCallback?) {
        InAppOblazo.topicsSubscribe(context, topicCodeArray ?: arrayOf(), inAppTopicCallback(topicCodeArray, topics, true, callback))
    }

    fun inAppTopicsUnsubscribe(context: Context, topicCodeArray: Array<String>?, topics: Array<Topic>?, callback: TopicsCallback?) {
        InAppOblazo.topicsUnsubscribe(context, topicCodeArray ?: arrayOf(), inAppTopicCallback(topicCodeArray, topics, false, callback))
    }

    /**
     * Answers the push topics plus the in-app topics of the codes given, marked as they are now
     * stored.
     */
    private fun inAppTopicCallback(topicCodeArray: Array<String>?, topics: Array<Topic>?, subscribe: Boolean, callback: TopicsCallback?) =
        object : InAppTopicCallback() {
            override fun onSuccess(topicCodes: String) {
                // The result is a JSON array string of the in-app codes stored after the change.
                val stored = JSONArray(topicCodes)
                val codes = (0 until stored.length()).map { stored.getString(it) }
                // Keeps the requested codes whose stored state now matches the request. Example:
                // subscribing ["offers", "news"] with ["offers"] stored answers only offers,
                // subscribed = true; unsubscribing ["offers"] with [] stored answers offers,
                // subscribed = false. Name and code are both set to the code, visible is true and
                // parentCode is empty.
                val inAppTopics = topicCodeArray?.filter { codes.contains(it) == subscribe }
                    ?.map { Topic(it, it, true, subscribe, "", Channel.INAPP) } ?: emptyList()
                callback?.onSuccess((topics ?: arrayOf()) + inAppTopics)
            }

            override fun onError(error: InAppErrorModel?) {
                // The message is the description if there is one, otherwise the error model's
                // message, otherwise null.
                callback?.onFail(ErrorUtils.showError(ErrorCode.GENERAL_ERROR, error?.descriptionMessage ?: error?.errorMessage?.errorMessage))
            }
        }

    fun sendCustomEvent(context: Context, event: String?, customData: JSONObject?, callback: EventCallback?) {
        val request = EventRequest(context)
        request.setEventType(event)
        request.setCustomData(customData)
        Client.postSendCustomEvent(request, callback)
    }

    /**
     * Stores the external id and sends the device with it.
     */
    fun logIn(context: Context, externalId: String?, callback: DeviceCallback?) {
        // Stored before the DeviceRequest is built from the context.
        CorePreferenceUtils.setExternalId(context, externalId)
        Client.putDevice(DeviceRequest(context), DeviceStatus.STATUS_DEFAULT, callback)
    }

    /**
     * Sends the device without the external id and clears the stored one once the callback has
     * run, so a callback that unlinks the customer still has it.
     */
    fun logOut(context: Context, callback: DeviceCallback?) {
        val request = DeviceRequest(context)
        // Clears the external id on this request only; the stored id stays until the callback
        // below has run.
        request.device.externalCode = null
        Client.putDevice(request, DeviceStatus.STATUS_DEFAULT, object : DeviceCallback(context) {
            override fun onSuccess(device: Device) {
                callback?.onSuccess(device)
                // The stored id is cleared after the caller's callback on success and on failure
                // alike.
                CorePreferenceUtils.setExternalId(context, null)
            }

            override fun onFail(error: ErrorModel) {
                callback?.onFail(error)
                CorePreferenceUtils.setExternalId(context, null)
            }
        })
    }

    /**
     * Logs in with the external id, then links this device's channel to the customer.
     */
    fun link(context: Context, externalId: String?, channel: Channel, callback: CustomerCallback?) {
        // The link runs from the closure only after logIn's device update has answered.
        logIn(context, externalId, OblazoLinkClosure(context, channel, callback))
    }

    /**
     * Unlinks this device's channel from the customer, after logging out.
     */
    fun unlink(context: Context, channel: Channel, callback: CustomerCallback?) {
        // The unlink closure runs as logOut's callback, before logOut clears the stored external
        // id.
        logOut(context, OblazoUnlinkClosure(context, channel, callback))
    }

    fun assignOrUpdateValueToCustomerFields(context: Context, fields: JSONObject, callback: CustomerCallback?) {
        CustomerOblazo.updateValueToCustomerFields(context, fields, callback)
    }

    /**
     * Sends a permission event (accept or reject) for each location, telephony or push permission
     * answered; a granted location starts the location updates.
     */
    fun onRequestPermissionsResult(context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        for (i in permissions.indices) {
            // Stops at the shorter of the two arrays, so a permission without a result is skipped.
            if (i >= grantResults.size) break
            val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
            val permissionType = when (permissions[i]) {
                Manifest.permission.ACCESS_FINE_LOCATION -> EventType.PERMISSION_TYPE_LOCATION
                Manifest.permission.CALL_PHONE -> EventType.PERMISSION_TYPE_TELEPHONY
                Manifest.permission.POST_NOTIFICATIONS -> PermissionType.push.name
                else -> continue
            }
            val request = EventRequest(context)
            request.setEventType(if (granted) EventType.EVENT_TYPE_ACCEPT else EventType.EVENT_TYPE_REJECT)
            request.setPermissionType(permissionType)
            Client.postEventPermission(request)
            // Location updates start only when location was granted and location is enabled in
            // preferences.
            if (granted && permissionType == EventType.PERMISSION_TYPE_LOCATION && CorePreferenceUtils.getLocationEnabled(context)) {
                ServiceUtils.registerLocationService(context)
            }
        }
    }
}
