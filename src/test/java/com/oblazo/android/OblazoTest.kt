/*
 * End-to-end Robolectric tests of the public Oblazo API against an in-process PlatformServer. Each
 * test starts the server with three applications: key-a is plain, key-i has in-app enabled, and
 * key-s has secure sending. Each call takes a callback that appends to a list, and poll waits for
 * results while idling the main looper so callbacks posted there can run. Assertions check both
 * what the callback got and what the server stored in its devices, events and customers.
 */
package com.oblazo.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.oblazo.android.commons.models.Channel
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.customer.models.Customer
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils
import com.oblazo.android.push.Configuration
import com.oblazo.android.push.callbacks.DeviceCallback
import com.oblazo.android.push.callbacks.EventCallback
import com.oblazo.android.push.callbacks.InitCallBack
import com.oblazo.android.push.callbacks.TopicsCallback
import com.oblazo.android.push.models.Device
import com.oblazo.android.push.models.Permission
import com.oblazo.android.push.models.Topic
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class OblazoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance gets a fresh 2048-bit RSA pair. The public half goes into key-s's
     * configuration, and the private half later opens what the SDK seals.
     */
    private val appKeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        // The "\\n" is a literal backslash and n, which the JSON parser in the server then reads
        // as a newline inside the PEM.
        val pem = "-----BEGIN PUBLIC KEY-----\\n" + Base64.encodeToString(appKeyPair.public.encoded, Base64.NO_WRAP) + "\\n-----END PUBLIC KEY-----"
        // Port 0 picks a free port, so the SDK must be pointed at server.deviceApiUrl().
        server = PlatformServer.start(0, """{"applications": [
            {"appKey": "key-a", "id": 41, "name": "A", "configuration": {"enabled": true},
             "topics": [{"code": "news", "name": "News"}, {"code": "sports", "name": "Sports"}, {"code": "offers", "name": "Offers", "channel": "inapp"}]},
            {"appKey": "key-i", "id": 43, "name": "I", "configuration": {"enabled": true, "inAppEnabled": true},
             "topics": [{"code": "news", "name": "News"}, {"code": "offers", "name": "Offers", "channel": "inapp"}]},
            {"appKey": "key-s", "id": 42, "name": "S", "configuration": {"enabled": true, "secureSendingEnabled": true, "secureSendingAppPublicKey": "$pem"}}]}""")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * poll waits up to 10 s, checking every 10 ms after running pending main-looper tasks. On
     * timeout it returns what it has, so a missing callback shows up as a failed assertion rather
     * than a hang.
     */
    private fun poll(results: List<Any>, done: () -> Boolean = { results.isNotEmpty() }): List<Any> {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return results
    }

    private fun init(appKey: String = "key-a"): List<Any> {
        val results = mutableListOf<Any>()
        Oblazo.init(app, Configuration.Builder(appKey, "sender-1").setUrlDeviceApi(server.deviceApiUrl()).build(), object : InitCallBack(app) {
            override fun onOblazoInitialized(permissions: Array<Permission>, device: Device) { results.add("initialized ${device.getDeviceId()}") }
            override fun onNewUserRegistered(device: Device) { results.add("new ${device.getDeviceId()}") }
            override fun onErrorInitialized(error: ErrorModel) { results.add(error) }
        })
        // The wait ends only on initialized or error, because onNewUserRegistered comes first on a
        // first run.
        return poll(results) { results.any { it is ErrorModel || it.toString().startsWith("initialized") } }
    }

    private fun device(start: (DeviceCallback) -> Unit): Any {
        val results = mutableListOf<Any>()
        start(object : DeviceCallback(app) {
            override fun onSuccess(device: Device) { results.add(device) }
            override fun onFail(error: ErrorModel) { results.add(error) }
        })
        // single() also fails the test if the callback fired more than once within the wait.
        return poll(results).single()
    }

    private fun topics(start: (TopicsCallback) -> Unit): Any {
        val results = mutableListOf<Any>()
        start(object : TopicsCallback() {
            override fun onSuccess(topics: Array<Topic>) { results.add(topics.map { "${it.code} ${it.subscribed}" }) }
            override fun onFail(error: ErrorModel) { results.add(error) }
        })
        return poll(results).single()
    }

    private fun customer(start: (CustomerCallback) -> Unit): Any {
        val results = mutableListOf<Any>()
        start(object : CustomerCallback(app) {
            override fun onSuccess(customer: Customer?) { results.add(customer!!) }
            override fun onError(errorModel: ErrorModel?) { results.add(errorModel!!) }
        })
        return poll(results).single()
    }

    /**
     * This holds only while the server has exactly one device.
     */
    private fun deviceId() = server.devices().single().getString("deviceId")

    @Test
    fun initRegistersTheDeviceOnceAndTheNextRunKeepsIt() {
        val first = init()
        assertEquals(listOf("new ${deviceId()}", "initialized ${deviceId()}"), first)
        assertEquals(listOf("initialized ${deviceId()}"), init())
        assertEquals(1, server.devices().size)
    }

    @Test
    fun disableThenEnableFlipsTheDevice() {
        init()
        assertEquals(false, (device { Oblazo.deviceDisable(app, it) } as Device).enabled)
        assertEquals(false, server.devices().single().getBoolean("enabled"))
        assertEquals(true, (device { Oblazo.deviceEnable(app, it) } as Device).enabled)
        assertEquals(true, server.devices().single().getBoolean("enabled"))
    }

    @Test
    fun topicsAreSubscribedListedAndUnsubscribed() {
        init()
        // Each call returns the whole push topic list with flags. Offers has the inapp channel, so
        // it is absent for key-a.
        assertEquals(listOf("news true", "sports false"), topics { Oblazo.topicsSubscribe(app, arrayOf("news"), it) })
        assertEquals(listOf("news true", "sports true"), topics { Oblazo.topicsSubscribe(app, arrayOf("news", "sports"), it) })
        topics { Oblazo.topicsUnsubscribe(app, arrayOf("news"), it) }
        assertEquals(listOf("news false", "sports true"), topics { Oblazo.topicsList(app, it) })
        // The server keeps only the codes of subscribed topics.
        assertEquals("[\"sports\"]", server.devices().single().getJSONArray("topics").toString())
        // Subscribing to an in-app topic under an app without in-app fails with API_NOT_FOUND.
        assertEquals(ErrorCode.API_NOT_FOUND, (topics { Oblazo.topicsSubscribe(app, arrayOf("offers"), it) } as ErrorModel).errorCode)
    }

    @Test
    fun inAppConfigurationAddsTheInAppTopics() {
        init("key-i")
        // The in-app API URL has to point at the test server before the topic calls that reach
        // in-app topics.
        InAppPreferenceUtils.setInAppApiURL(app, server.inAppApiUrl())
        // Subscribing to in-app offers returns only the in-app list, while topicsList merges push
        // and in-app topics.
        assertEquals(listOf("offers true"), topics { Oblazo.topicsSubscribe(app, arrayOf("offers"), it) })
        assertEquals(listOf("news false", "offers true"), topics { Oblazo.topicsList(app, it) })
        assertEquals(listOf("offers false"), topics { Oblazo.topicsUnsubscribe(app, arrayOf("offers"), it) })
        assertEquals(listOf("news false", "offers false"), topics { Oblazo.topicsList(app, it) })
    }

    @Test
    fun customEventIsRecorded() {
        init()
        val results = mutableListOf<Any>()
        // The JSONObject reaches the server under customData in the event body.
        Oblazo.sendCustomEvent(app, "purchase", JSONObject().put("amount", 3), object : EventCallback(app) {
            override fun onSuccess() { results.add("sent") }
            override fun onError(errorModel: ErrorModel) { results.add(errorModel) }
        })
        assertEquals(listOf("sent"), poll(results))
        val event = server.events().single()
        assertEquals("event/custom", event.getString("type"))
        assertEquals(deviceId(), event.getJSONObject("body").getString("deviceId"))
        assertEquals("purchase", event.getJSONObject("body").getString("eventType"))
        assertEquals(3, event.getJSONObject("body").getJSONObject("customData").getInt("amount"))
    }

    @Test
    fun logInSendsTheExternalCodeAndLogOutClearsIt() {
        init()
        // logIn stores the external id locally and sends it as externalCode on the device.
        device { Oblazo.logIn(app, "user-9", it) }
        assertEquals("user-9", CorePreferenceUtils.getExternalId(app))
        assertEquals("user-9", server.devices().single().getString("externalCode"))
        device { Oblazo.logOut(app, it) }
        assertNull(CorePreferenceUtils.getExternalId(app))
    }

    @Test
    fun linkAndUnlinkReachTheCustomerLinkRoutes() {
        init()
        assertEquals("user-9", (customer { Oblazo.link(app, "user-9", Channel.PUSH, it) } as Customer).customerId)
        // The server stores the link as "push/" followed by the device id.
        assertEquals("push/${deviceId()}", server.customers().single().getJSONArray("links").getString(0))
        customer { Oblazo.unlink(app, Channel.PUSH, it) }
        assertEquals(0, server.customers().single().getJSONArray("links").length())
        assertNull(CorePreferenceUtils.getExternalId(app))
    }

    @Test
    fun permissionResultsPostTheirEvents() {
        init()
        // A granted location permission should post "location accept" and a denied notification
        // permission "push reject".
        Oblazo.onRequestPermissionsResult(app, 50001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // No callback is involved here, so the wait is on the server's event count with an empty
        // results list.
        poll(listOf()) { server.events().size == 2 }
        // The two events are compared as a set because the order they reach the server is not
        // fixed.
        assertEquals(setOf("location accept", "push reject"), server.events().map {
            assertEquals("event/permission", it.getString("type"))
            it.getJSONObject("body").getString("permissionType") + " " + it.getJSONObject("body").getString("eventType")
        }.toSet())
    }

    @Test
    fun badAppKeyFailsAndSendsNothing() {
        // An empty app key makes init yield only an error, and later calls fail with the same code
        // without reaching the server.
        assertEquals(ErrorCode.APPKEY_BAD_REQUEST, (init("").single() as ErrorModel).errorCode)
        assertEquals(ErrorCode.APPKEY_BAD_REQUEST, (device { Oblazo.deviceEnable(app, it) } as ErrorModel).errorCode)
        assertEquals(ErrorCode.APPKEY_BAD_REQUEST, (topics { Oblazo.topicsList(app, it) } as ErrorModel).errorCode)
        assertTrue(server.devices().isEmpty())
        assertTrue(server.events().isEmpty())
    }

    @Test
    fun secureSendingSealsTheDeviceKey() {
        init("key-s")
        // The second init must reuse the device, which the single() below checks.
        init("key-s")
        val sent = server.devices().single()
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, appKeyPair.private) }
        // The sealed value is a 12-byte GCM nonce followed by the ciphertext and its 128-bit tag.
        val sealed = Base64.decode(sent.getString("securedData"), Base64.DEFAULT)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        // securedKey is the AES key wrapped with the app's RSA public key using OAEP with SHA-1.
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(rsa.doFinal(Base64.decode(sent.getString("securedKey"), Base64.DEFAULT)), "AES"), GCMParameterSpec(128, sealed, 0, 12))
        // The decrypted payload is the device's public key in Base64 X.509 form, so parsing it
        // proves the whole chain was unsealed.
        val devicePublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(aes.doFinal(sealed, 12, sealed.size - 12), Base64.DEFAULT)))

        assertEquals("RSA", devicePublicKey.algorithm)
    }
}
