/*
 * Bridges an inbox SDK to React Native. Each public method reads optional values from a
 * ReadableMap, calls the matching Inbox operation, and reports back through two JavaScript
 * callbacks; successful results are converted into WritableMap and WritableArray trees by the
 * private *ToMap helpers. getInbox and getMessageCount store the "auth" map, which getAuthConfig
 * later turns into a JSONObject. A successful getInbox stores the Inbox in the companion field
 * myInbox, which the paging, info and status methods need. While myInbox is null, those methods
 * make no SDK call, and only a missing status triggers a callback.
 */
package com.oblazo.reactnative

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inbox.Inbox
import com.oblazo.android.inbox.Utils.InboxAuthListener
import com.oblazo.android.inbox.callbacks.InboxBaseCallback
import com.oblazo.android.inbox.callbacks.InboxCallback
import com.oblazo.android.inbox.callbacks.InboxCountersCallback
import com.oblazo.android.inbox.callbacks.InboxNextPageCallback
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxCategory
import com.oblazo.android.inbox.models.InboxCounters
import com.oblazo.android.inbox.models.InboxNotification
import com.oblazo.android.inbox.models.InboxPush
import com.oblazo.android.inbox.models.InboxPushAction
import com.oblazo.android.inbox.models.InboxPushButton
import com.oblazo.android.inbox.models.InboxStatus
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the InboxAuthListener, so getAuthConfig supplies authentication values taken from the
 * last params that carried an "auth" entry.
 */
class OblazoInboxReactNativePluginModule(
    val reactContext: ReactApplicationContext
) : InboxAuthListener {

    /**
     * Shared between getInbox and getMessageCount, which write it, and getAuthConfig, which reads
     * it; it stays set across calls until replaced.
     */
    private var auth: ReadableMap? = null

    @Suppress("unused")
    public fun getInbox(params: ReadableMap?, onSuccess: Callback?, onError: Callback?) {
        if (params !== null) {
            // Replaced only when params is non-null; a call with null params keeps the auth map
            // from an earlier call.
            auth = params.getMap("auth")
        }
        Inbox.getInbox(reactContext, object : InboxCallback(reactContext) {
            override fun onSuccess(inbox: Inbox) {
                // Written to the companion field, so every instance of this module sees the same
                // inbox for later paging and edit calls.
                myInbox = inbox
                // Passing null for newNotifications leaves the "newNotifications" key out of the
                // result map.
                onSuccess?.invoke(inboxToMap(inbox, null))
            }

            override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                // Only the message reaches JavaScript; errorId and descriptionMessage are dropped.
                onError?.invoke(errorMessage)
            }

            override fun onFail(errorModel: ErrorModel) {
                // The failure path takes its text from the nested
                // errorModel.errorMessage.errorMessage.
                onError?.invoke(errorModel.errorMessage.errorMessage)
            }
        })
    }

    @Suppress("unused")
    public fun getMessageCount(params: ReadableMap?, onSuccess: Callback?, onError: Callback?) {
        if (params !== null) {
            auth = params.getMap("auth")
        }
        Inbox.getMessagesCount(reactContext, object : InboxCountersCallback(reactContext) {
            override fun onSuccess(inboxCounters: InboxCounters) {
                onSuccess?.invoke(messageCountToMap(inboxCounters))
            }

            override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                onError?.invoke(errorMessage)
            }

            override fun onFail(errorModel: ErrorModel) {
                onError?.invoke(errorModel.errorMessage.errorMessage)
            }
        })
    }

    @Suppress("unused")
    public fun getNextPage(onSuccess: Callback?, onError: Callback?) {
        // With myInbox still null this is a no-op and neither callback is invoked.
        myInbox?.getNextPage(reactContext, object : InboxNextPageCallback(reactContext) {
            override fun onSuccess(inbox: Inbox, newNotifications: ArrayList<InboxNotification>) {
                // The result holds both the inbox's full notification list and, under
                // "newNotifications", the ones this page added.
                onSuccess?.invoke(inboxToMap(inbox, newNotifications))
            }

            override fun onError(errorId: Int?, errorMessage: String?, descriptionMessage: String?) {
                onError?.invoke(errorMessage)
            }
        })
    }

    @Suppress("unused")
    public fun massiveEditNotificationsWithSendingIdsList(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // A missing or null "sendingIdList" leaves this list empty, and the empty list is still
        // passed to the SDK.
        val sendingIdList = arrayListOf<Int>()
        if (params.hasKey("sendingIdList")) {
            params.getArray("sendingIdList")?.let { sendingIds ->
                for (i in 0 until (sendingIds.size())) {
                    // Each element is read with getInt, so the JavaScript array is expected to
                    // hold numbers.
                    sendingIdList.add(sendingIds.getInt(i))
                }
            }
        }
        // Maps the status text case-insensitively: "click" gives CLICK, "delete" or "deleted"
        // gives DELETED, and any other string, e.g. "Read", gives SENT. A missing status yields
        // null.
        val status = params.let {
            val resultStatus = if (it.hasKey("status")) {
                it.getString("status")
            } else null
            if (resultStatus === null) return@let null
            when {
                resultStatus.lowercase() == "click" -> InboxStatus.CLICK
                resultStatus.lowercase() == "delete" || resultStatus.lowercase() == "deleted" -> InboxStatus.DELETED
                else -> InboxStatus.SENT
            }
        } ?: kotlin.run {
            // Runs only when the block above produced null; it reports the error and keeps status
            // null so no SDK call follows.
            onError?.invoke("No status params")
            null
        }
        // Both a null status and a null myInbox skip the edit, and in the second case no callback
        // fires.
        status?.let {
            myInbox?.massiveEditNotifications(reactContext, sendingIdList, it, object : InboxBaseCallback(reactContext) {
                override fun onSuccess() {
                    onSuccess?.invoke()
                }

                override fun onError(errorId: Int?, errorMessage: String?, descriptionMessage: String?) {
                    onError?.invoke(errorMessage)
                }
            })
        }
    }

    @Suppress("unused")
    public fun getInfoFromNotificationWithSendingId(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        // Without a "sendingId" key the value 0 is sent to the SDK unchanged.
        val sendingId = if (params.hasKey("sendingId")) {
            params.getInt("sendingId")
        } else 0
        myInbox?.getInfoFromNotification(reactContext, sendingId, object: InboxNotificationsCallback(reactContext) {
            override fun onSuccess(inboxNotification: InboxNotification) {
                onSuccess?.invoke(inboxNotificationToMap(inboxNotification))
            }

            override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                onError?.invoke(errorMessage)
            }

            override fun onFail(errorModel: ErrorModel) {
                onError?.invoke(errorModel.errorMessage.errorMessage)
            }
        })
    }

    @Suppress("unused")
    public fun modifyStatusFromNotificationWithSendingId(params: ReadableMap, onSuccess: Callback?, onError: Callback?) {
        val sendingId = if (params.hasKey("sendingId")) {
            params.getInt("sendingId")
        } else 0
        // Uses the same status mapping as massiveEditNotificationsWithSendingIdsList, with the
        // same "No status params" error when the key is absent.
        val status = params.let {
            var resultStatus = if (it.hasKey("status")) {
                it.getString("status")
            } else null
            if (it.hasKey("status")) {
                resultStatus = it.getString("status")
            }
            if (resultStatus === null) return@let null
            when {
                resultStatus.lowercase() == "click" -> InboxStatus.CLICK
                resultStatus.lowercase() == "delete" || resultStatus.lowercase() == "deleted" -> InboxStatus.DELETED
                else -> InboxStatus.SENT
            }
        } ?: kotlin.run {
            onError?.invoke("No status params")
            null
        }
        status?.let {
            // Skipped when myInbox is null, in which case neither callback is invoked.
            myInbox?.modifyStatusFromNotification(
                reactContext, sendingId, it,
                object: InboxNotificationsCallback(reactContext) {
                    override fun onSuccess(inboxNotification: InboxNotification) {
                        onSuccess?.invoke(inboxNotificationToMap(inboxNotification))
                    }

                    override fun onError(errorId: Int, errorMessage: String?, descriptionMessage: String?) {
                        onError?.invoke(errorMessage)
                    }

                    override fun onFail(errorModel: ErrorModel) {
                        onError?.invoke(errorModel.errorMessage.errorMessage)
                    }
                })
        }
    }

    @Suppress("unused")
    public fun inboxToMap(inbox: Inbox?, newNotifications: ArrayList<InboxNotification>?): WritableMap {
        val inboxDataMap = Arguments.createMap()
        inbox?.let {
            inboxDataMap.putString("lastAccess", it.lastAccess)
            inboxDataMap.putInt("count", it.count)
            inboxDataMap.putInt("pageSize", it.pageSize)
            inboxDataMap.putInt("numPage", it.page)
            inboxDataMap.putArray("notifications", inboxNotificationsToMap(it.notifications))
            newNotifications?.let { notifications ->
                inboxDataMap.putArray("newNotifications", inboxNotificationsToMap(notifications))
            }
        }
        return inboxDataMap
    }

    /**
     * A null notification still yields a map: the string keys are set to null, sendingId and
     * campaignId are omitted, and "message" and "category" hold empty maps.
     */
    fun inboxNotificationToMap(inboxNotification: InboxNotification?): WritableMap {
        return Arguments.createMap().also {
            it.putString("id", inboxNotification?.id)
            it.putString("sentAt", inboxNotification?.sentAt)
            it.putString("status", inboxNotification?.status)
            inboxNotification?.let { notification -> it.putInt("sendingId", notification.sendingId) }
            inboxNotification?.let { notification -> it.putInt("campaignId", notification.campaignId) }
            it.putMap("message", pushToMap(inboxNotification?.message))
            it.putMap("category", categoryToMap(inboxNotification?.category))
        }
    }

    /**
     * A null list gives an empty array; otherwise the order of the list is kept.
     */
    private fun inboxNotificationsToMap(notifications: ArrayList<InboxNotification>?): WritableArray {
        val inboxNotificationArray: WritableArray = Arguments.createArray()
        notifications?.forEach {
            inboxNotificationArray.pushMap(inboxNotificationToMap(it))
        }
        return inboxNotificationArray
    }

    private fun categoryToMap(category: InboxCategory?): WritableMap {
        val categoryMap = Arguments.createMap()
        category?.let {
            // The id is sent as text, so a numeric id such as 12 arrives in JavaScript as "12".
            categoryMap.putString("id", it.id.toString())
            categoryMap.putString("code", it.code)
            categoryMap.putString("name", it.name)
        }
        return categoryMap
    }

    private fun pushToMap(message: InboxPush?): WritableMap {
        val pushMap = Arguments.createMap()
        message?.let {
            pushMap.apply {
                putString("title", it.title)
                putString("body", it.body)
                putString("image", it.image)
                // A push without an action stores a null "action" entry rather than omitting the
                // key.
                putMap("action", it.action?.let { action -> pushActionToMap(action) })
                // "buttons" is always present, as an empty array when the push has no buttons.
                putArray("buttons", pushButtonToMap(it.buttons))
                putString("data", it.data)
                putString("securedData", it.securedData)
            }
        }
        return pushMap
    }

    private fun pushActionToMap(action: InboxPushAction): WritableMap {
        val pushActionMapResult = Arguments.createMap()
        // If a JSONException is raised partway, the map is returned with only the keys written
        // before it.
        return try {
            pushActionMapResult.putString("url", action.url)
            pushActionMapResult.putString("app", action.app)
            pushActionMapResult.putString("market", action.market)
            pushActionMapResult.putString("share", action.share)
            pushActionMapResult.putString("call", action.call)
            // The SDK field no_action is exported under the key "noAction".
            pushActionMapResult.putString("noAction", action.no_action)
            pushActionMapResult
        } catch (e: JSONException) {
            e.printStackTrace()
            pushActionMapResult
        }
    }

    private fun pushButtonToMap(buttons: ArrayList<InboxPushButton>?): WritableArray {
        val pushButtonArray: WritableArray = Arguments.createArray()
        // Any exception stops the loop, but buttons already pushed stay in the returned array.
        try {
            buttons?.let {
                it.forEach { button ->
                    val buttonMap = Arguments.createMap().also { buttonMap ->
                        buttonMap.putString("label", button.label)
                        // A button without an action gets a null action map.
                        buttonMap.putMap("action", button.action?.let { pushActionToMap(it) })
                    }
                    pushButtonArray.pushMap(buttonMap)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pushButtonArray
    }

    @Suppress("unused")
    public fun messageCountToMap(counters: InboxCounters?): WritableMap {
        val countersMap = Arguments.createMap()
        counters?.let {
            countersMap.putInt("click", counters.click)
            countersMap.putInt("sent", counters.sent)
            countersMap.putInt("deleted", counters.deleted)
            counters.unread?.let { unread ->
                countersMap.putString("lastAccess", unread.lastAccess)
                unread.count?.let { count -> countersMap.putInt("count", count) }
            }
        }
        return countersMap
    }

    /**
     * Copies the top-level entries of the stored auth map into a new JSONObject; a null auth gives
     * an empty object.
     */
    override fun getAuthConfig(): JSONObject {
        val jsonObject = JSONObject()
        auth?.let {
            val keysIterator = it.keySetIterator()
            while (keysIterator.hasNextKey()) {
                val key = keysIterator.nextKey()
                // Only booleans, strings and numbers are copied; nested maps, arrays and null
                // values are skipped.
                when (it.getType(key)) {
                    ReadableType.Boolean -> jsonObject.put(key, it.getBoolean(key))
                    ReadableType.String -> jsonObject.put(key, it.getString(key))
                    // Numbers are read with getInt, so a fractional value loses its fraction, e.g.
                    // 2.7 becomes 2.
                    ReadableType.Number -> jsonObject.put(key, it.getInt(key))
                    else -> {}
                }
            }
        }
        return jsonObject
    }

    companion object {
        @JvmField
        var myInbox: Inbox? = null
    }
}
