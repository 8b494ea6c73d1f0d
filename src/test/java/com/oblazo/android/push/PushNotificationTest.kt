/*
 * Runs the push client under Robolectric: tokens, display, custom layouts, button and body clicks,
 * action targets, encrypted payloads and filtering by app key. setUp starts a platform stub with
 * one app and a news topic, registers the device through the client and waits for its id, and
 * starts a loopback HTTP server answering any path with an image. Each message goes through a
 * freshly built FirebaseMessagingService as a data bundle; tests read shadowed notifications,
 * started activities and services, and what the stub recorded. A click passes through
 * HiddenActivity, then StatisticService, which tests create by hand.
 */
package com.oblazo.android.push

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.oblazo.android.R
import com.oblazo.android.commons.models.LayoutBasic
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.SecretDataUtils
import com.oblazo.android.push.api.Client
import com.oblazo.android.push.api.requests.DeviceRequest
import com.oblazo.android.push.callbacks.PushTokenCallback
import com.oblazo.android.push.models.Push
import com.oblazo.android.push.models.PushErrorCode
import com.oblazo.android.push.models.PushErrorModel
import com.oblazo.android.push.services.FirebaseMessagingService
import com.oblazo.android.push.services.StatisticService
import com.oblazo.android.push.utils.FirebaseUtils
import com.oblazo.android.push.utils.PushPreferenceUtils
import com.oblazo.android.push.utils.ServiceUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.firebase.TokenSource
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val key = "push-test-app"
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var server: PlatformServer
    private lateinit var images: HttpServer

    @Before
    fun setUp() {
        server = PlatformServer.start(0, """{"applications": [{"appKey": "$key", "id": 41, "name": "Push test",
            "topics": [{"code": "news", "name": "News", "channel": "push"}]}]}""")
        // Set before postDevice so registration reaches the stub; the default activity is where
        // app-type clicks land.
        CorePreferenceUtils.setApiURL(app, server.deviceApiUrl())
        CorePreferenceUtils.setAppKey(app, key)
        CorePreferenceUtils.setDefaultActivity(app, Activity::class.java.name)
        Client.postDevice(DeviceRequest(app), null)
        // Later events carry this device id, so tests wait for registration first.
        await { CorePreferenceUtils.getDeviceId(app) != null }
        val png = app.resources.openRawResource(R.mipmap.ic_launcher_foreground).readBytes()
        images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val gif = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")
        images.createContext("/") {
            // The choice is by path suffix only; any other path, such as banner.png, gets the
            // launcher PNG.
            val body = if (it.requestURI.path.endsWith(".gif")) gif else png
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { o -> o.write(body) }
        }
        images.start()
    }

    @After
    fun tearDown() {
        server.stop()
        images.stop(0)
        // Stops the token source a test may have started, so later tests begin without one.
        TokenSource.stop()
    }

    /**
     * Checks done every 10 ms for up to 10 seconds, idling the main looper between checks, then
     * asserts it so a timeout fails.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    private fun device() = server.devices().single()

    private fun events(type: String) = server.events().filter { it.getString("type") == type }.map { it.getJSONObject("body") }

    /**
     * FCM data payloads are string maps, so every value, nested JSON included, is stored as its
     * toString() before wrapping in RemoteMessage.
     */
    private fun message(data: JSONObject): RemoteMessage {
        val bundle = Bundle()
        data.keys().forEach { bundle.putString(it, data.get(it).toString()) }
        return RemoteMessage(bundle)
    }

    /**
     * A new service instance per message, with onMessageReceived called directly on the test
     * thread.
     */
    private fun deliver(data: JSONObject) =
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(message(data))

    /**
     * Base fields of a message; extra pairs are put afterwards and replace keys of the same name.
     */
    private fun push(id: Int, vararg extra: Pair<String, Any>) =
        JSONObject().put("appKey", key).put("id", id).put("applicationId", 41).put("title", "Title $id").put("body", "Body $id")
            .apply { extra.forEach { put(it.first, it.second) } }

    private fun image(name: String) = "http://127.0.0.1:${images.address.port}/$name"

    /**
     * Null when no notification with that id is active; each push is posted under its own id.
     */
    private fun shown(id: Int) = nm.activeNotifications.singleOrNull { it.id == id }?.notification

    /**
     * Records the answer of getPushToken, an error by its error code name, so success and failure
     * compare in one list.
     */
    private fun tokens(): List<String?> {
        val answers = mutableListOf<String?>()
        ServiceUtils.getPushToken(app, object : PushTokenCallback() {
            override fun onSuccess(token: String?) { answers.add(token) }
            override fun onError(pushErrorModel: PushErrorModel) { answers.add(pushErrorModel.errorCode?.name) }
        })
        await { answers.isNotEmpty() }
        return answers
    }

    @Test
    fun tokenIsIssuedOncePerInstallationAndRegisteredOnTheDevice() {
        // Before a token source starts, the call fails with PUSH_FCM_GET_INSTANCE.
        assertEquals(listOf(PushErrorCode.PUSH_FCM_GET_INSTANCE.name), tokens())
        TokenSource.start(app, "604030201")
        val token = tokens().single()
        assertNotNull(token)
        // A second call returns the same token.
        assertEquals(token, tokens().single())

        // With a stale stored token, setPushToken sends the current one, which the device on the
        // stub then holds.
        PushPreferenceUtils.setPushToken(app, "token-of-an-earlier-install")
        FirebaseUtils.setPushToken(app)
        await { device().optString("pushToken") == token }

        // A token passed to onNewToken reaches both the device on the stub and the local
        // preference.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onNewToken("token-refreshed")
        await { device().optString("pushToken") == "token-refreshed" }
        assertEquals("token-refreshed", PushPreferenceUtils.getPushToken(app))
    }

    @Test
    fun plainAndImagePushesAreShownAndTheirReceptionReported() {
        // Checks the manifest routes the FCM messaging intent to this service.
        val fcmTarget = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FirebaseMessagingService::class.java.name, fcmTarget!!.serviceInfo.name)
        deliver(push(7))
        val plain = shown(7)!!
        assertEquals("Title 7", plain.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body 7", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A text-only push uses BigTextStyle; the image push right after uses BigPictureStyle,
        // checked immediately after deliver returns.
        assertEquals(Notification.BigTextStyle::class.java.name, plain.extras.getString(Notification.EXTRA_TEMPLATE))

        deliver(push(8, "image" to image("banner.png")))
        assertEquals(Notification.BigPictureStyle::class.java.name, shown(8)!!.extras.getString(Notification.EXTRA_TEMPLATE))

        // Received events arrive for both pushes with the app id, the device id and isPushSecure
        // false.
        await { events("push/event/received").size == 2 }
        val received = events("push/event/received")
        assertEquals(listOf("7", "8"), received.map { it.getString("pushId") })
        assertEquals(41, received[0].getInt("applicationId"))
        assertEquals(false, received[0].getBoolean("isPushSecure"))
        assertEquals(CorePreferenceUtils.getDeviceId(app), received[0].getString("deviceId"))
    }

    @Test
    fun customLayoutsAndGifFramesAreShown() {
        // layout picks the full or half width custom view; after LayoutBasic.custom a push without
        // layout uses the custom base view with a custom big view.
        deliver(push(14, "image" to image("wide.png"), "layout" to "full_width"))
        deliver(push(15, "image" to image("half.png"), "layout" to "half_width"))
        PushPreferenceUtils.setLayoutBasic(app, LayoutBasic.custom)
        deliver(push(16, "image" to image("basic.png")))
        assertEquals(listOf(R.layout.notification_custom_full_width, R.layout.notification_custom_half_width, R.layout.notification_custom_base),
            listOf(14, 15, 16).map { shown(it)!!.contentView.layoutId })
        assertEquals(R.layout.notification_custom_big_content, shown(16)!!.bigContentView.layoutId)

        // A GIF push is shown, then posted again with a decoded frame; the wait ends once the
        // notification object differs and its picture has width 1.
        deliver(push(17, "gif" to image("spinner.gif")))
        val first = shown(17)
        await { shown(17) !== first && shown(17)?.extras?.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)?.width == 1 }
        // Clears what the GIF push left active.
        nm.cancelAll()
    }

    @Test
    fun buttonClickIsCountedSubscribesItsTopicsAndOpensItsTarget() {
        // Button 0 has topics at button level and a url action; button 1 has an app action
        // carrying the news topic.
        val buttons = JSONArray().put(JSONObject().put("label", "Read").put("topics", JSONArray().put("sports"))
                .put("action", JSONObject().put("type", "url").put("url", "https://news.example/today")))
            .put(JSONObject().put("label", "Open").put("action", JSONObject().put("type", "app").put("topics", JSONArray().put("news"))))
        deliver(push(9, "buttons" to buttons, "sendingId" to "s-90", "campaignId" to "c-9"))
        val notification = shown(9)!!
        assertEquals(listOf("Read", "Open"), notification.actions.map { it.title.toString() })

        // Pressing the second button goes through HiddenActivity, which when created opens the
        // default activity with the whole push in EXTRA_PUSH.
        notification.actions[1].actionIntent.send()
        val hidden = shadowOf(app).nextStartedActivity
        assertEquals(HiddenActivity::class.java.name, hidden.component!!.className)
        Robolectric.buildActivity(HiddenActivity::class.java, hidden).create()
        val target = shadowOf(app).nextStartedActivity
        assertEquals(Activity::class.java.name, target.component!!.className)
        val carried = Push(target.getStringExtra(Push.EXTRA_PUSH))
        assertEquals(listOf("Read", "Open"), carried.buttons!!.map { it.label })
        assertEquals(listOf("news"), carried.buttons!![1].action!!.topics!!.toList())
        assertEquals(listOf("sports"), carried.buttons!![0].topics!!.toList())

        // HiddenActivity also started StatisticService; running it reports the click with
        // clickedButton counted from 1 (index 1 gives 2), and only the clicked action's news topic
        // is subscribed, not the sports topic of the other button.
        val statistics = shadowOf(app).nextStartedService
        assertEquals(StatisticService::class.java.name, statistics.component!!.className)
        Robolectric.buildService(StatisticService::class.java, statistics).create().startCommand(0, 1)
        await { events("event/push").isNotEmpty() && device().getJSONArray("topics").length() == 1 }
        val click = events("event/push").single()
        assertEquals(2, click.getInt("clickedButton"))
        assertEquals("click", click.getString("eventType"))
        assertEquals("9", click.getString("pushId"))
        assertEquals("s-90", click.getString("sendingId"))
        assertEquals("news", device().getJSONArray("topics").getString(0))
        // The notification is removed after the click.
        await { shown(9) == null }
    }

    @Test
    fun journeyPushClickGoesToTheV2Route() {
        // With journeyStateId the click is reported on push/event/click instead of event/push, and
        // a body click has clickedButton 0.
        deliver(push(10, "journeyStateId" to 5, "action" to JSONObject().put("type", "url").put("url", "https://news.example/")))
        shown(10)!!.contentIntent.send()
        Robolectric.buildActivity(HiddenActivity::class.java, shadowOf(app).nextStartedActivity).create()
        assertEquals("https://news.example/", shadowOf(app).nextStartedActivity.dataString)
        Robolectric.buildService(StatisticService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await { events("push/event/click").isNotEmpty() }
        assertEquals(5, events("push/event/click").single().getInt("journeyStateId"))
        assertEquals(0, events("push/event/click").single().getInt("clickedButton"))
    }

    @Test
    fun eachActionTypeOpensItsTarget() {
        val actions = listOf(JSONObject().put("type", "call").put("call", "600100200"),
            JSONObject().put("type", "market").put("market", "com.example.maps"),
            JSONObject().put("type", "share").put("share", "Look at this"),
            JSONObject().put("type", "wallet").put("wallet", "https://passes.example/p.pkpass"))
        // Ids 20 to 23, one per action type; each content intent passes through HiddenActivity,
        // and the activity it starts is recorded as its action plus its data or EXTRA_TEXT.
        val targets = actions.mapIndexed { i, action ->
            deliver(push(20 + i, "action" to action))
            shown(20 + i)!!.contentIntent.send()
            Robolectric.buildActivity(HiddenActivity::class.java, shadowOf(app).nextStartedActivity).create()
            shadowOf(app).nextStartedActivity.let { "${it.action} ${it.dataString ?: it.getStringExtra(Intent.EXTRA_TEXT)}" }
        }
        // call opens the dialer with a tel: URI, market a store details page for the package,
        // share a send intent with the text, wallet a view of the pass URL.
        assertEquals(listOf("${Intent.ACTION_DIAL} tel:600100200", "${Intent.ACTION_VIEW} https://play.google.com/store/apps/details?id=com.example.maps",
            "${Intent.ACTION_SEND} Look at this", "${Intent.ACTION_VIEW} https://passes.example/p.pkpass"), targets)
    }

    @Test
    fun securedPushIsOpenedWithTheDeviceKey() {
        // Secured data is turned on before the device key pair is read.
        CorePreferenceUtils.setSecuredDataEnabled(app, true)
        val devicePublicKey = SecretDataUtils().getKeyPair(app)!!.public.encoded
        // Seals a payload as the client must open it: AES-256-GCM with a 12-byte IV and 128-bit
        // tag, the AES key wrapped with RSA-OAEP (SHA-1) under the device public key.
        val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, aes, GCMParameterSpec(128, iv)) }
            .doFinal("""{"iban": "ES00 1234"}""".toByteArray())
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
            .apply { init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(devicePublicKey))) }.doFinal(aes.encoded)
        // securedData is base64 of the IV followed by ciphertext and tag, so the client has to
        // take the first 12 bytes as the IV.
        val payload = push(11, "securedKey" to Base64.encodeToString(wrapped, Base64.NO_WRAP), "securedData" to Base64.encodeToString(iv + sealed, Base64.NO_WRAP))

        // Push(app, payload) decrypts on its own; deliver then shows the push and reports
        // isPushSecure true.
        assertEquals("""{"iban": "ES00 1234"}""", Push(app, payload).securedData)
        deliver(payload)
        assertNotNull(shown(11))
        await { events("push/event/received").isNotEmpty() }
        assertEquals(true, events("push/event/received").single().getBoolean("isPushSecure"))
    }

    @Test
    fun pushOfAnotherAppIsDroppedAndSilentPushIsOnlyReported() {
        // A push with another appKey is dropped with no notification and no event; a silent one is
        // reported as received but not shown.
        deliver(push(12).put("appKey", "another-app"))
        deliver(push(13, "silent" to "true"))
        await { events("push/event/received").isNotEmpty() }
        assertEquals(listOf("13"), events("push/event/received").map { it.getString("pushId") })
        assertEquals(0, nm.activeNotifications.size)

        // isOblazoPush goes by appKey; pushNotificationOblazo returns false for the foreign push
        // and true after showing 18, which leaves only that id active.
        assertFalse(FirebaseUtils.isOblazoPush(app, message(push(12).put("appKey", "another-app"))))
        assertEquals(false, FirebaseUtils.pushNotificationOblazo(app, message(push(12).put("appKey", "another-app"))))
        assertTrue(FirebaseUtils.isOblazoPush(app, message(push(18))))
        assertEquals(true, FirebaseUtils.pushNotificationOblazo(app, message(push(18))))
        assertEquals(listOf(18), nm.activeNotifications.map { it.id })
    }
}
