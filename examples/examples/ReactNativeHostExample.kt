/*
 * Runs the React Native module through a fixed sequence of JS-style calls under Robolectric and
 * prints what each call produces. run() starts the platform server and the token source, builds a
 * React context around a resumed activity, then takes the event recorder and the single module the
 * package creates. Every call goes through js(): the callbacks and promises made by callback() and
 * promise() append to answers, js() pumps the main looper until the expected number of new answers
 * arrive or time runs out, then prints the new answers, emitted events and server requests. The
 * printed* counters carry over between calls so each call prints only what is new since the
 * previous one.
 */
package examples

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.RemoteMessage
import com.oblazo.android.push.services.FirebaseMessagingService
import com.oblazo.reactnative.EltaViaModule
import com.oblazo.reactnative.EltaViaPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.firebase.TokenSource
import stubs.platform.PlatformServer

/**
 * The React Native host's part, under Robolectric: the React context, the package and its module,
 * and the calls JS makes, against the platform stand-in. Prints each callback, promise and event.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeHostExample {
    /**
     * The same key goes into init, the in-app parameters, the launch push extra and the FCM
     * message bundle.
     */
    private val appKey = "3f9c1e7a-52d4-4b8e-9a61-7d2e5c0b1a01"
    /**
     * Grows for the whole run and is never cleared; js() records its size before each call and
     * prints only the entries added after that point.
     */
    private val answers = mutableListOf<String>()
    /**
     * Assigned in run() before the first js() call, because js() reads it every time; calling js()
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var events: DeviceEventManagerModule.Recorder
    /**
     * How many recorder events have been printed so far, so each js() prints only events emitted
     * since the previous call.
     */
    private var printedEvents = 0
    private lateinit var server: PlatformServer
    /**
     * Same role as printedEvents, for the requests the server has recorded.
     */
    private var printedPlatformEvents = 0

    /** Hands the arguments to JS as the bridge does, which refuses types JS can't take. */
    private fun answer(name: String, args: Array<out Any?>) {
        // A RuntimeException from the conversion is recorded as a refusal instead of failing the
        // test, so it still counts as an answer and the wait in js() ends.
        answers.add(try { "$name${Arguments.fromJavaArgs(args)}" } catch (e: RuntimeException) { "$name refused by the bridge: ${e.message}" })
    }

    /**
     * Every invocation adds one entry, so onSuccess and onError both count toward answersExpected
     * and a failing call stops the wait just as a succeeding one does.
     */
    private fun callback(name: String) = Callback { args -> answer(name, args) }

    /**
     * Only resolve is overridden; each resolve adds a single entry under the given name.
     */
    private fun promise(name: String) = object : Promise {
        override fun resolve(value: Any?) = answer(name, arrayOf(value))
    }

    /** Runs one JS call and prints what comes back, waiting for the answers it expects. */
    private fun js(call: String, answersExpected: Int = 1, invoke: () -> Unit) {
        println("JS  $call")
        // The answer count before the call; the wait condition and the printing both measure from
        // here.
        val before = answers.size
        invoke()
        // Ten-second limit on waiting for answers, so a call that never answers cannot stall the
        // run.
        val end = System.currentTimeMillis() + 10000
        // Runs at least once, even when answersExpected is 0. BaseClient posts results to the main
        // looper from its worker threads, so idling the looper is what delivers them, and the
        // sleep gives those threads time to finish. Example: with before = 3 and answersExpected =
        // 1, the loop keeps going until answers reaches 4 or the deadline passes.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (answers.size < before + answersExpected && System.currentTimeMillis() < end)
        // One more idle pass delivers anything posted after the last check, such as an event
        // emitted alongside the callback.
        shadowOf(Looper.getMainLooper()).idle()
        // Every new answer is printed, including any beyond answersExpected.
        answers.drop(before).forEach { println("    -> $it") }
        events.events.drop(printedEvents).forEach { println("    event ${it.key}: ${it.value}") }
        printedEvents = events.events.size
        server.events().drop(printedPlatformEvents).forEach { println("    platform got ${it.getString("method")} ${it.getString("path")}") }
        printedPlatformEvents = server.events().size
    }

    @Test
    fun run() {
        // Started first because init and the in-app calls take their API URLs from it.
        server = PlatformServer.start(0, "stubs/platform/data.json")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Uses the same sender id that init passes as senderId.
        TokenSource.start(app, "sender-1")
        val context = ReactApplicationContext(app)
        // The launch intent carries a push JSON under the push extra key.
        val launch = Intent(app, Activity::class.java).putExtra("com.oblazo.android.EXTRA_PUSH",
            """{"appKey": "$appKey", "id": 76, "title": "Welcome back", "body": "The app was opened from this push"}""")
        // Resuming the host with a real activity gives the context a current activity; without
        // one, RNServiceUtils.requestForPermissions returns without asking.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java, launch).setup().get())
        // The cast assumes the emitter is the recording implementation; every event the module
        // emits through the context collects in its events list.
        events = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) as DeviceEventManagerModule.Recorder
        // single() throws unless the package creates exactly one module.
        val module = EltaViaPackage().createNativeModules(context).single() as EltaViaModule
        println("Module ${module.name} from ${EltaViaPackage::class.simpleName}")

        // Expects one answer, which is either onOblazoInitialized or onError. Every later call
        // depends on init having stored the configuration.
        js("init", 1) {
            module.init(JavaOnlyMap.of("appKey", appKey, "senderId", "sender-1", "urlDeviceApi", server.deviceApiUrl(),
                "urlInboxApi", server.inboxApiUrl()), callback("onOblazoInitialized"), callback("onError"))
        }
        js("getPackageName") { module.getPackageName(callback("onSuccess")) }
        js("getPushPermissionStatus") { module.getPushPermissionStatus(callback("onSuccess"), callback("onError")) }
        js("getToken") { module.getToken(callback("onSuccess"), callback("onError")) }
        js("deviceDisable") { module.deviceDisable(callback("onSuccess"), callback("onError")) }
        js("deviceEnable") { module.deviceEnable(callback("onSuccess"), callback("onError")) }
        // Reused by getInAppModel and by both showPopUp calls.
        val inAppParams = JavaOnlyMap.of("inAppCode", "welcome_popup", "appKey", appKey, "domainInApp", server.inAppApiUrl())
        js("getInAppModel") { module.getInAppModel(inAppParams, callback("onSuccess"), callback("onError")) }
        js("inAppGetHtml") { module.inAppGetHtml("${server.url()}/content/901.html", callback("onSuccess")) }
        // Passes 0 because showPopUp takes no callback; any outcome appears among the printed
        // events or server requests.
        js("showPopUp", 0) { module.showPopUp(inAppParams) }
        js("inAppTopicsSubscribe(['offers'])") { module.inAppTopicsSubscribe(JavaOnlyArray.of("offers"), callback("onSuccess"), callback("onError")) }
        js("inAppTopicsUnsubscribe(['offers'])") { module.inAppTopicsUnsubscribe(JavaOnlyArray.of("offers"), callback("onSuccess"), callback("onError")) }
        js("inAppTopicsList") { module.inAppTopicsList(callback("onSuccess"), callback("onError")) }
        // Reused by the print, click and dismiss-forever calls below, so all three refer to in-app
        // 901.
        val inApp = JavaOnlyMap.of("inAppId", 901, "schema", JavaOnlyMap.of("code", "welcome_popup", "width", 300, "height", 400),
            "properties", JavaOnlyMap.of("dismissForever", true), "filters", JavaOnlyMap.of())
        js("eventPrintInAppRequest", 0) { module.eventPrintInAppRequest(inApp) }
        js("onClick", 0) { module.onClick(JavaOnlyMap.of("inApp", inApp, "action", JavaOnlyMap.of("type", "url", "url", "https://example.com/welcome", "actionId", 11))) }
        js("addNewInAppToDismissForever", 0) { module.addNewInAppToDismissForever(inApp) }
        // Repeats the earlier showPopUp after addNewInAppToDismissForever, so the printed output
        // of the two calls can be compared.
        js("showPopUp (now dismissed forever)", 0) { module.showPopUp(inAppParams) }
        // topicsSubscribe takes topic maps and reads their code key (parseTopicArray), while the
        // WithStringParams variants take plain codes (parseTopicString).
        js("topicsSubscribe([{code: 'news'}])") { module.topicsSubscribe(JavaOnlyArray.of(JavaOnlyMap.of("code", "news")), callback("onSuccess"), callback("onError")) }
        js("topicsSubscribeWithStringParams(['sports'])") { module.topicsSubscribeWithStringParams(JavaOnlyArray.of("sports"), callback("onSuccess"), callback("onError")) }
        js("topicsUnsubscribe([{code: 'sports'}])") { module.topicsUnsubscribe(JavaOnlyArray.of(JavaOnlyMap.of("code", "sports")), callback("onSuccess"), callback("onError")) }
        js("topicsUnsubscribeWithStringParams(['news'])") { module.topicsUnsubscribeWithStringParams(JavaOnlyArray.of("news"), callback("onSuccess"), callback("onError")) }
        js("topicsList") { module.topicsList(callback("onSuccess"), callback("onError")) }
        js("sendCustomEvent") { module.sendCustomEvent(JavaOnlyMap.of("event", "cart", "customData", JavaOnlyMap.of("items", 2)), callback("onSuccess"), callback("onError")) }
        // The order matters: logIn stores the external id, link and unlink run on top of logIn and
        // logOut, and logOut clears the stored id before the second logIn.
        js("logIn('user-1')") { module.logIn("user-1", callback("onSuccess"), callback("onError")) }
        js("link({externalId: 'user-1', channel: 'inapp'})") { module.link(JavaOnlyMap.of("externalId", "user-1", "channel", "inapp"), callback("onSuccess"), callback("onError")) }
        js("getCustomer") { module.getCustomer(callback("onSuccess"), callback("onError")) }
        js("assignOrUpdateValueToCustomerFields") { module.assignOrUpdateValueToCustomerFields(JavaOnlyMap.of("key", "city", "value", "Lugo"), callback("onSuccess"), callback("onError")) }
        js("getCustomerInformation([{key: 'city'}])") { module.getCustomerInformation(JavaOnlyArray.of(JavaOnlyMap.of("key", "city")), callback("onSuccess"), callback("onError")) }
        js("deleteValuesFromCustomerFields") { module.deleteValuesFromCustomerFields(JavaOnlyMap.of("fieldNames", JavaOnlyArray.of("city")), callback("onSuccess"), callback("onError")) }
        js("sendCustomerCustomEvent") { module.sendCustomerCustomEvent(JavaOnlyMap.of("eventCode", "purchase", "customData", JavaOnlyMap.of("total", 30)), callback("onSuccess"), callback("onError")) }
        js("unlink({channel: 'inapp'})") { module.unlink(JavaOnlyMap.of("channel", "inapp"), callback("onSuccess"), callback("onError")) }
        js("logOut") { module.logOut(callback("onSuccess"), callback("onError")) }
        js("logIn('user-2')") { module.logIn("user-2", callback("onSuccess"), callback("onError")) }

        js("getInbox") { module.getInbox(JavaOnlyMap.of(), callback("onSuccess"), callback("onError")) }
        js("getNextPage") { module.getNextPage(callback("onSuccess"), callback("onError")) }
        // A null filter checks that the call accepts a missing argument.
        js("getMessageCount") { module.getMessageCount(null, callback("onSuccess"), callback("onError")) }
        js("getInfoFromNotificationWithSendingId") { module.getInfoFromNotificationWithSendingId(JavaOnlyMap.of("sendingId", 5001), callback("onSuccess"), callback("onError")) }
        js("modifyStatusFromNotificationWithSendingId") { module.modifyStatusFromNotificationWithSendingId(JavaOnlyMap.of("sendingId", 5001, "status", "click"), callback("onSuccess"), callback("onError")) }
        js("massiveEditNotificationsWithSendingIdsList") { module.massiveEditNotificationsWithSendingIdsList(JavaOnlyMap.of("sendingIdList", JavaOnlyArray.of(5003, 5004), "status", "deleted"), callback("onSuccess"), callback("onError")) }

        val message = Bundle().apply {
            // Every value is put as a string, including id and sendingId.
            putString("appKey", appKey); putString("id", "77"); putString("title", "Hello"); putString("body", "From FCM"); putString("sendingId", "8001")
        }
        println("FCM delivers a message to the SDK's FirebaseMessagingService")
        // Creates the SDK's FirebaseMessagingService directly and hands it the message; no
        // callback answers, so the result is whatever it emits.
        js("(listening to onMessageReceived)", 0) { Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message)) }
        // last() throws NoSuchElementException if no onMessageReceived event was emitted;
        // otherwise the event's notification string feeds the three push checks that follow.
        val notification = (events.events.last { it.key == "onMessageReceived" }.value as JavaOnlyMap).getString("notification")
        js("isOblazoPushNotification") { module.isOblazoPushNotification(JavaOnlyMap.of("notification", notification), callback("onSuccess"), callback("onError")) }
        // The only call that answers through a Promise rather than callbacks.
        js("isPushSecure") { module.isPushSecure(JavaOnlyMap.of("notification", notification), promise("resolve")) }
        js("getPush") { module.getPush(callback("onSuccess")) }

        // single() throws unless the server holds exactly one device after all the calls above.
        println("Platform stand-in's device: ${server.devices().single()}")
        // Stopped only after everything that reads from them has run.
        server.stop()
        TokenSource.stop()
    }
}
