/*
 * Drives the React Native bridge module end to end under Robolectric, against an in-memory HTTP
 * platform and a local push token source. JUnit runs setUp before each test. It starts the token
 * source and the server with one application's JSON, then waits for module.init, which is pointed
 * at the server's device, inbox and in-app URLs. tearDown stops both afterwards. Module methods
 * answer through a pair of JS-style callbacks. The call helper polls the main looper until one of
 * them fires, and success insists it was onSuccess. Tests then check the callback results and the
 * server state read back through devices, customers, events and inboxStatus.
 */
package com.oblazo.reactnative

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.RemoteMessage
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.push.services.FirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.firebase.TokenSource
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class EltaViaModuleTest {
    private val appKey = "3f9c1e7a-52d4-4b8e-9a61-7d2e5c0b1a09"
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val context = ReactApplicationContext(app)
    /**
     * The emitter from the context is cast to a recorder so that the events the module sends to JS
     * can be read back, as aMessageDeliveredToTheServiceReachesJs does.
     */
    private val events = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) as DeviceEventManagerModule.Recorder
    /**
     * single() fails unless the package creates exactly one native module.
     */
    private val module = EltaViaPackage().createNativeModules(context).single() as EltaViaModule
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        // Started before init, so the default FirebaseApp already exists when the module asks for
        // a push token.
        TokenSource.start(app, "604030201")
        // Port 0 lets the server pick a free port. The data has push topics news and sports, which
        // give no channel, and offers on the inapp channel. It also has one campaign with schema
        // code welcome and an expiry date later than now, and one inbox message, sendingId 5001,
        // that names no external id.
        server = PlatformServer.start(0, """{"applications": [{"appKey": "$appKey", "id": 41, "name": "RN app", "configuration": {"enabled": true, "inAppEnabled": false}, "channels": {"inapp": {"enabled": true}},
            "topics": [{"code": "news", "name": "News", "visible": true}, {"code": "sports", "name": "Sports", "visible": true},
              {"code": "offers", "name": "Offers", "visible": true, "channel": "inapp"}],
            "inApps": [{"inAppId": 901, "version": 1, "schema": {"code": "welcome", "width": 300, "height": 400}, "properties": {"showTime": 0},
              "expiredDate": "2030-01-01T00:00:00.000Z", "html": "<p>Hi</p>"}],
            "inbox": [{"sendingId": 5001, "campaignId": 301, "sentAt": "2024-05-01T09:00:00.000Z", "message": {"id": 9001, "title": "Offers", "body": "Up to 30% off."}}]}]}""")
        // Because this goes through success, every test fails in setUp unless init answers
        // onSuccess. The device that init registers is what the tests later find on the server.
        success { ok, ko ->
            module.init(JavaOnlyMap.of("appKey", appKey, "senderId", "sender-1", "urlDeviceApi", server.deviceApiUrl(), "urlInboxApi", server.inboxApiUrl(),
                "urlInAppApi", server.inAppApiUrl()), ok, ko)
        }
    }

    @After
    fun tearDown() {
        // Stopping the server and clearing the Firebase apps lets the next test start both again
        // from scratch.
        server.stop()
        TokenSource.stop()
    }

    /** Calls a module method with JS's two callbacks and returns the one that answered, with its arguments. */
    private fun call(invoke: (Callback, Callback) -> Unit): Pair<String, List<Any?>> {
        val results = mutableListOf<Pair<String, List<Any?>>>()
        // Each callback passes its arguments through Arguments.fromJavaArgs, discarding the
        // result, and then records its own name with the arguments.
        invoke(Callback { Arguments.fromJavaArgs(it); results.add("onSuccess" to it.toList()) }, Callback { Arguments.fromJavaArgs(it); results.add("onError" to it.toList()) })
        // Polls for up to ten seconds, sleeping 10 ms and running the main looper's queued tasks
        // each round, so that work posted there gets to answer.
        val end = System.currentTimeMillis() + 10000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() throws when no callback fired before the deadline, and also when more than one
        // had fired by the time the loop stopped.
        return results.single()
    }

    /**
     * The assertion message is the whole pair, so a failure shows the error arguments. The result
     * is the first argument, or null when the callback had none.
     */
    private fun success(invoke: (Callback, Callback) -> Unit): Any? = call(invoke).also { assertEquals(it.toString(), "onSuccess", it.first) }.second.firstOrNull()

    /**
     * Keeps the codes of the entries whose subscribed flag is true, in the order the array lists
     * them.
     */
    private fun codes(topics: Any?) = (topics as ReadableArray).let { a -> (0 until a.size()).filter { a.getMap(it).getBoolean("subscribed") }.map { a.getMap(it).getString("code") } }

    @Test
    fun deviceIsRegisteredDisabledAndEnabled() {
        // The single device on the server is the one init registered.
        val deviceId = server.devices().single().getString("deviceId")
        // Disable answers with the device map, and the server's own record must change too.
        assertEquals(false, (success { ok, ko -> module.deviceDisable(ok, ko) } as ReadableMap).getBoolean("enabled"))
        assertEquals(false, server.devices().single().getBoolean("enabled"))
        val enabled = success { ok, ko -> module.deviceEnable(ok, ko) } as ReadableMap
        assertEquals(deviceId, enabled.getString("deviceId"))
        assertEquals(true, server.devices().single().getBoolean("enabled"))
        // The token the module reports must equal the one stored on the server's device record.
        assertEquals(server.devices().single().optString("pushToken"), success { ok, ko -> module.getToken(ok, ko) })
    }

    @Test
    fun topicsAreSubscribedAndUnsubscribedInBothForms() {
        success { ok, ko -> module.topicsSubscribe(JavaOnlyArray.of(JavaOnlyMap.of("code", "news")), ok, ko) }
        success { ok, ko -> module.topicsSubscribeWithStringParams(JavaOnlyArray.of("sports"), ok, ko) }
        // The order news then sports follows the server's topic catalogue, not the order of
        // subscription. Offers never appears, since its channel is inapp.
        assertEquals(listOf("news", "sports"), codes(success { ok, ko -> module.topicsList(ok, ko) }))
        success { ok, ko -> module.topicsUnsubscribe(JavaOnlyArray.of(JavaOnlyMap.of("code", "news")), ok, ko) }
        assertEquals(listOf("sports"), codes(success { ok, ko -> module.topicsList(ok, ko) }))
        success { ok, ko -> module.topicsUnsubscribeWithStringParams(JavaOnlyArray.of("sports"), ok, ko) }
        assertEquals(listOf<String>(), codes(success { ok, ko -> module.topicsList(ok, ko) }))
    }

    @Test
    fun customEventLogInAndLinkReachThePlatform() {
        success { ok, ko -> module.sendCustomEvent(JavaOnlyMap.of("event", "cart", "customData", JavaOnlyMap.of("items", 2)), ok, ko) }
        // The server keeps events in arrival order, so last() is the custom event just sent, with
        // its customData passed through unchanged.
        assertEquals("{\"items\":2}", server.events().last().getJSONObject("body").getJSONObject("customData").toString())
        success { ok, ko -> module.logIn("user-1", ok, ko) }
        success { ok, ko -> module.link(JavaOnlyMap.of("externalId", "user-1", "channel", "inapp"), ok, ko) }
        // The server stores each link as the channel, a slash and the device id, so linking on
        // inapp gives inapp/ followed by the one device's id.
        assertEquals("inapp/" + server.devices().single().getString("deviceId"), server.customers().single().getJSONArray("links").getString(0))
        success { ok, ko -> module.unlink(JavaOnlyMap.of("channel", "inapp"), ok, ko) }
        // Unlink empties the links of the same customer, while the customer record itself remains.
        assertEquals(0, server.customers().single().getJSONArray("links").length())
    }

    @Test
    fun aMessageDeliveredToTheServiceReachesJs() {
        // The bundle carries the application's appKey, an id, a title and a body.
        val message = Bundle().apply { putString("appKey", appKey); putString("id", "77"); putString("title", "Hello"); putString("body", "From FCM") }
        // Calls onMessageReceived directly on a Robolectric-built instance of the service.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message))
        // The module emits onMessageReceived to JS with the notification as a JSON string, whose
        // title is checked next.
        val notification = (events.events.last { it.key == "onMessageReceived" }.value as ReadableMap).getString("notification")
        assertEquals("Hello", org.json.JSONObject(notification).getString("title"))
        assertEquals(true, success { ok, ko -> module.isOblazoPushNotification(JavaOnlyMap.of("notification", notification), ok, ko) })
        // A JSON object holding only a title is rejected through onError with that message.
        assertEquals("onError" to listOf("Not a Oblazo Push"), call { ok, ko -> module.isOblazoPushNotification(JavaOnlyMap.of("notification", "{\"title\":\"x\"}"), ok, ko) })
        val resolved = mutableListOf<Any?>()
        // isPushSecure answers through a promise rather than callbacks, and only resolve is
        // collected here.
        module.isPushSecure(JavaOnlyMap.of("notification", notification), object : Promise { override fun resolve(value: Any?) { resolved.add(value) } })
        assertEquals(listOf(false), resolved)
    }

    @Test
    fun inAppModelAndTopicsAnswerFromThePlatform() {
        // The answer is the subscribed codes as a JSON array string. Offers is accepted because it
        // is an inapp-channel topic in the data.
        assertEquals("[\"offers\"]", success { ok, ko -> module.inAppTopicsSubscribe(JavaOnlyArray.of("offers"), ok, ko) })
        val topics = success { ok, ko -> module.inAppTopicsList(ok, ko) } as ReadableMap
        assertEquals("offers", topics.getArray("data")!!.getMap(0).getString("code"))
        // The model is looked up by schema code, so welcome yields the campaign with inAppId 901.
        val inApp = success { ok, ko -> module.getInAppModel(JavaOnlyMap.of("inAppCode", "welcome", "appKey", appKey, "domainInApp", server.inAppApiUrl()), ok, ko) } as ReadableMap
        assertEquals(901, inApp.getInt("inAppId"))
        // With the stored app key cleared and none passed in the map, the in-app model call must
        // fail with errorCode 604.
        CorePreferenceUtils.setAppKey(app, null)
        val noKey = call { ok, ko -> module.getInAppModel(JavaOnlyMap.of("inAppCode", "welcome"), ok, ko) }
        assertEquals("onError" to 604, noKey.first to (noKey.second.single() as ReadableMap).getInt("errorCode"))
    }

    @Test
    fun inboxIsReadAndAMessageStatusModified() {
        success { ok, ko -> module.logIn("user-1", ok, ko) }
        // The data message names no external id, so it shows up in the inbox of user-1 as well.
        val inbox = success { ok, ko -> module.getInbox(null, ok, ko) } as ReadableMap
        assertEquals(5001, inbox.getArray("notifications")!!.getMap(0).getInt("sendingId"))
        success { ok, ko -> module.modifyStatusFromNotificationWithSendingId(JavaOnlyMap.of("sendingId", 5001, "status", "click"), ok, ko) }
        // The server keeps the status per app, external id and sending id, and inboxStatus reads
        // it back from there.
        assertEquals("click", server.inboxStatus(appKey, "user-1", 5001))
        // The click counter counts the one message just changed.
        assertEquals(1, (success { ok, ko -> module.getMessageCount(null, ok, ko) } as ReadableMap).getInt("click"))
    }

    @Test
    fun customerFieldsAreAssignedReadAndDeleted() {
        success { ok, ko -> module.logIn("user-1", ok, ko) }
        success { ok, ko -> module.assignOrUpdateValueToCustomerFields(JavaOnlyMap.of("key", "city", "value", "Lugo"), ok, ko) }
        // Only the key is expected in the answer, not the value Lugo.
        assertEquals("[{\"key\":\"city\"}]", success { ok, ko -> module.getCustomerInformation(JavaOnlyArray.of(JavaOnlyMap.of("key", "city")), ok, ko) }.toString())
        success { ok, ko -> module.deleteValuesFromCustomerFields(JavaOnlyMap.of("fieldNames", JavaOnlyArray.of("city")), ok, ko) }
        // Deleting by field name leaves the server's field map empty.
        assertEquals("{}", server.customers().single().getJSONObject("fields").toString())
        assertEquals("user-1", (success { ok, ko -> module.getCustomer(ok, ko) } as ReadableMap).getString("customerId"))
        success { ok, ko -> module.sendCustomerCustomEvent(JavaOnlyMap.of("eventCode", "visit"), ok, ko) }
        // The customer event's code reaches the server as its eventType.
        assertEquals("visit", server.events().last().getJSONObject("body").getString("eventType"))
    }
}
