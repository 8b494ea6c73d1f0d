/*
 * Exercises the background side of the push client: init scheduling, location and geofence
 * receivers, the network job, log rotation, boot re-registration, and the night and location
 * services. setUp starts a platform stub whose configuration enables location with a 200 distance
 * and 15-minute updates, network events every 30 minutes and a 02:00–04:00 maintenance window, and
 * grants fine location. Tests inspect alarms, pending intents, jobs, network callbacks and
 * notifications in shadowed system services, plus the events and devices the stub recorded. Work
 * runs asynchronously, so await polls while idling the main looper.
 */
package com.oblazo.android.push

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.SupplicantState
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import com.oblazo.android.Oblazo
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inapp.api.request.CampaignInAppRequest
import com.oblazo.android.inapp.receivers.InAppLocationReceiver
import com.oblazo.android.push.callbacks.InitCallBack
import com.oblazo.android.push.models.Device
import com.oblazo.android.push.models.Permission
import com.oblazo.android.push.receivers.GeofenceTransitionsReceiver
import com.oblazo.android.push.receivers.LocationReceiver
import com.oblazo.android.push.receivers.WifiWakeLockReceiver
import com.oblazo.android.push.services.LocationService
import com.oblazo.android.push.services.NightService
import com.oblazo.android.push.services.WifiStatusService
import com.oblazo.android.push.utils.FileUtils
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read sees the alarms scheduled so far rather than a snapshot taken when
     * the test class was built.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = PlatformServer.start(0, """{"applications": [{"appKey": "key-bg", "id": 8, "name": "Background",
            "configuration": {"enabled": true, "locationEnabled": true, "locationDistance": 200, "locationUpdateMinutes": 15,
             "networkEventsEnabled": true, "networkUpdateMinutes": 30, "maintenanceWindow": {"start": "02:00", "end": "04:00"}}}]}""")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Checks done every 10 ms for up to 10 seconds, idling the main looper between checks, then
     * asserts it, so a timeout fails the test instead of passing quietly.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /**
     * Inits with wifi filtering and automatic location permission requests; the single callback
     * result must be a Device, so an init error fails here.
     */
    private fun init(context: Context = app) {
        val results = mutableListOf<Any>()
        Oblazo.init(context, Configuration.Builder("key-bg", "sender-1").setUrlDeviceApi(server.deviceApiUrl()).wifiFilterEnabled(true)
                .setAutoRequestPermissionLocation(true).build(),
            object : InitCallBack(app) {
                override fun onOblazoInitialized(permissions: Array<Permission>, device: Device) { results.add(device) }
                override fun onErrorInitialized(error: ErrorModel) { results.add(error) }
            })
        await { results.isNotEmpty() }
        assertTrue(results.single() is Device)
    }

    /**
     * The night alarm carries no action, hence alarm(null); single() fails if no alarm or several
     * match the action.
     */
    private fun alarm(action: String?) = alarms.single { shadowOf(it.operation).savedIntent.action == action }

    private fun events(type: String) = server.events().filter { it.getString("type") == type }.map { it.getJSONObject("body") }

    /**
     * Packs a one-fix LocationResult into intent under the extra key used for fused-location
     * results, so receivers and services read it as a location update.
     */
    private fun locationResult(intent: Intent, latitude: Double, longitude: Double): Intent {
        val location = Location("fused").apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(listOf(location)), intent, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES")
        return intent
    }

    @Test
    fun initWithLocationOnSchedulesTheLocationRequestAndTheAlarms() {
        init()
        val locationIntent = Intent(app, LocationReceiver::class.java).setAction(LocationReceiver.ACTION_LOCATION_UPDATE)
        // FLAG_NO_CREATE returns null unless an equal PendingIntent already exists, so a non-null
        // result proves init registered a location request with this receiver, action and request
        // code.
        assertNotNull(PendingIntent.getBroadcast(app, 50012, locationIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))

        // The night alarm starts NightService as a foreground service, fires inside the
        // 02:00–04:00 window (hour 2 or 3) and repeats daily.
        val night = alarm(null)
        assertTrue(shadowOf(night.operation).isForegroundService)
        assertEquals(NightService::class.java.name, shadowOf(night.operation).savedIntent.component!!.className)
        val at = Calendar.getInstance().apply { timeInMillis = night.triggerAtMs }
        assertTrue(at.get(Calendar.HOUR_OF_DAY) in 2..3)
        assertEquals(AlarmManager.INTERVAL_DAY, night.intervalMs)

        val network = alarm(WifiWakeLockReceiver.ACTION_NETWORK_ALARM)
        // The network alarm fires about 30 minutes after scheduling; the lower bound of 29 allows
        // for time spent since init scheduled it.
        assertTrue(network.triggerAtMs - System.currentTimeMillis() in 29 * 60000L..30 * 60000L)
        // The ACTION_ALARM alarm repeats daily; a later test fires it to rotate the log.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(WifiWakeLockReceiver.ACTION_ALARM).intervalMs)
    }

    @Test
    fun initFromAnActivityWithoutTheLocationPermissionAsksForIt() {
        // Denying the permission before an init from an Activity makes the automatic request go
        // through that activity with request code 50001.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        init(activity)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertEquals(50001, asked.requestCode)
    }

    @Test
    fun locationBroadcastPostsAnEventAfterALongMoveOnly() {
        init()
        // The same PendingIntent the client registered; sending it with fill-in intents delivers
        // location updates to LocationReceiver.
        val pending = PendingIntent.getBroadcast(app, 50012, Intent(app, LocationReceiver::class.java)
            .setAction(LocationReceiver.ACTION_LOCATION_UPDATE), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // The first fix posts an event.
        pending.send(app, 0, locationResult(Intent(), 40.4168, -3.7038))
        await { events("event/location").size == 1 }
        // 40.4172 is about 44 m north of 40.4168 (0.0004 degrees at roughly 111 km per degree),
        // under the 200 distance, so no event; 40.4200 is about 356 m away and posts the second
        // one.
        pending.send(app, 0, locationResult(Intent(), 40.4172, -3.7038))
        pending.send(app, 0, locationResult(Intent(), 40.4200, -3.7038))
        await { events("event/location").size == 2 }
        assertEquals(listOf(40.4168, 40.42), events("event/location").map { it.getDouble("latitude") })
        // The stored latitude is the last posted fix as a Float, so 40.42 is compared as 40.42f.
        assertEquals(40.42f, CorePreferenceUtils.getLocationLatitude(app))
        // Each step is about 89 m; 40.4208 and 40.4216 stay within 200 of 40.42 (89 and 178 m) and
        // only 40.4224 at about 267 m posts, so distance is measured from the last posted point,
        // not the last received one.
        listOf(40.4208, 40.4216, 40.4224).forEach { pending.send(app, 0, locationResult(Intent(), it, -3.7038)) }
        await { events("event/location").size == 3 }
        assertEquals(40.4224, events("event/location")[2].getDouble("latitude"), 1e-9)
    }

    @Test
    fun geofenceEntryShowsANotification() {
        // An enter-only 150 m fence; no init runs, so the receiver works from the broadcast alone.
        val geofence = Geofence.Builder().setRequestId("Sol").setCircularRegion(40.4169, -3.7035, 150f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        // The geofence list extra carries byte arrays, so the fence is marshalled through a Parcel
        // first.
        val parcel = Parcel.obtain().also { (geofence as Parcelable).writeToParcel(it, 0) }
        app.sendBroadcast(Intent(app, GeofenceTransitionsReceiver::class.java).setAction(GeofenceTransitionsReceiver.ACTION_GEOFENCE)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall())))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.isNotEmpty() }
        // The notification text must contain the fence's request id.
        assertTrue(notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Sol"))
    }

    @Test
    fun networkJobPostsAnEventWhenTheSsidOrStateChanges() {
        init()
        // Firing the network alarm schedules job 0 for WifiStatusService rather than doing the
        // work in the receiver.
        alarm(WifiWakeLockReceiver.ACTION_NETWORK_ALARM).operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(0)!!
        assertEquals(WifiStatusService::class.java.name, job.service.className)

        // Two separate instances start the job; the second returns false, and
        // networkCallbacks.single() below shows one network callback registered across both.
        Robolectric.buildService(WifiStatusService::class.java).create().get().onStartJob(null)
        assertEquals(false, Robolectric.buildService(WifiStatusService::class.java).create().get().onStartJob(null))
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // Four updates: Home connected twice, then Office connected and Office disconnected; the
        // repeated Home update must not post again.
        for ((ssid, state) in listOf("Home" to SupplicantState.COMPLETED, "Home" to SupplicantState.COMPLETED,
                "Office" to SupplicantState.COMPLETED, "Office" to SupplicantState.DISCONNECTED)) {
            // SSID and supplicant state travel in the WifiInfo set as transport info of the
            // capabilities.
            val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid); shadowOf(it).setSupplicantState(state) }
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).setTransportInfo(wifi)
            callback.onCapabilitiesChanged(Network(1), capabilities)
        }
        // Waits for three events, then sleeps 200 ms so an extra event from the duplicate would
        // show in the exact comparison; sorting removes dependence on posting order.
        await { events("event/network").size >= 3 }
        Thread.sleep(200)
        assertEquals(listOf("Home true", "Office false", "Office true"),
            events("event/network").map { it.getString("wifiSSID") + " " + it.getBoolean("wifiConnected") }.sorted())
    }

    @Test
    fun logRotationAlarmAddsASeparatorToTheLog() {
        init()
        // Puts one tagged line in the log before the rotation alarm fires.
        FileUtils.writeFile(app, 1, "test", "a line before the rotation")
        alarm(WifiWakeLockReceiver.ACTION_ALARM).operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The log must hold a timestamp line and a dash line before the written line and again
        // after it, so rotation appends a separator and keeps earlier content.
        assertTrue(File(app.filesDir, "remoteLogs").readText().matches(Regex("[-0-9: ]+\n-+\n.*test: a line before the rotation\n[-0-9: ]+\n-+\n")))
    }

    @Test
    fun bootBroadcastRegistersTheServicesAgain() {
        // Only preferences are set and init never runs, so whatever boot schedules comes from
        // them.
        CorePreferenceUtils.setApiURL(app, server.deviceApiUrl())
        CorePreferenceUtils.setAppKey(app, "key-bg")
        CorePreferenceUtils.setLocationEnabled(app, true)
        assertEquals(0, alarms.size)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot schedules two alarms, the night alarm among them, and registers both location
        // requests.
        await { alarms.size == 2 }
        assertEquals(NightService::class.java.name, shadowOf(alarm(null).operation).savedIntent.component!!.className)
        // Both PendingIntents use request code 50012 but differ in component, so they are distinct
        // and each must exist.
        assertNotNull(PendingIntent.getBroadcast(app, 50012, Intent(app, LocationReceiver::class.java)
            .setAction(LocationReceiver.ACTION_LOCATION_UPDATE), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        assertNotNull(PendingIntent.getBroadcast(app, 50012, Intent(app, InAppLocationReceiver::class.java)
            .setAction(InAppLocationReceiver.ACTION_LOCATION_UPDATE), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
    }

    @Test
    fun locationServicePostsAnEventForALongMove() {
        init()
        // The stored last position is 40.4168; 40.42 is about 356 m away, past the 200 distance
        // from init, so the service posts.
        CorePreferenceUtils.setLocationLatitude(app, 40.4168f)
        CorePreferenceUtils.setLocationLongitude(app, -3.7038f)
        val intent = locationResult(Intent(app, LocationService::class.java).setAction(LocationService.ACTION_LOCATION_UPDATE), 40.4200, -3.7038)
        Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
        await { events("event/location").size == 1 }
        assertEquals(40.42, events("event/location").single().getDouble("latitude"), 0.0)
    }

    @Test
    fun nightServiceRefreshesTheConfigurationAndTheDevice() {
        init()
        // Local values the night run must overwrite: distance returns to the server's 200 and the
        // device is sent again with the new external id as externalCode.
        CorePreferenceUtils.setLocationDistance(app, 5)
        CorePreferenceUtils.setExternalId(app, "night-user")
        // Built from the exact intent the night alarm carries.
        val service = Robolectric.buildService(NightService::class.java, shadowOf(alarm(null).operation).savedIntent).create()
        service.startCommand(0, 1)
        await { server.devices().single().optString("externalCode") == "night-user" }
        assertEquals(200, CorePreferenceUtils.getLocationDistance(app))
    }

    @Test
    fun inAppLocationReceiverStoresThePositionTheCampaignRequestCarries() {
        CorePreferenceUtils.setAppKey(app, "key-bg")
        CorePreferenceUtils.setDeviceId(app, "device-inapp")
        // Only app key and device id are set; the receiver stores the fix and the campaign request
        // built afterwards carries it as query parameters.
        app.sendBroadcast(locationResult(Intent(app, InAppLocationReceiver::class.java).setAction(InAppLocationReceiver.ACTION_LOCATION_UPDATE), 41.3874, 2.1686))
        shadowOf(Looper.getMainLooper()).idle()
        val query = CampaignInAppRequest(app).getCampaignInAppRequest().params
        // The query is the assertion message, so a failure prints it.
        assertTrue(query, query.contains("latitude=41.3874") && query.contains("longitude=2.1686"))
    }
}
