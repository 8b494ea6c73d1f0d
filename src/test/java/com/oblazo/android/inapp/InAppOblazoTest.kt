package com.oblazo.android.inapp

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.interfaces.WebAppInterface
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.services.StatisticInAppService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class InAppOblazoTest {
    private val key = "inapp-test-app"
    private val data = """{"applications": [{"appKey": "$key", "id": 1, "name": "In-app test",
        "configV2": {"serviceSyncTime": 1},
        "channels": {"inapp": {"enabled": true, "clearCacheList": [{"inAppId": 990, "version": 3}]}},
        "topics": [{"code": "offers", "name": "Offers", "channel": "inapp"}, {"code": "vip", "name": "VIP", "channel": "inapp"}],
        "inApps": [
          {"inAppId": 1001, "version": 1, "schema": {"code": "promo_banner", "width": 320, "height": 80},
           "properties": {"numberOfShows": 2, "numberOfClicks": 1, "action": {"type": "url", "url": "https://shop.example/promo", "actionId": 5}},
           "filters": {"platforms": ["android"]}, "customData": {"title": "Sale"},
           "html": "<h1>{{title}}</h1><a onclick=\"InAppOblazoInterface.onClick('{\\\"action\\\":{\\\"type\\\":\\\"app\\\",\\\"actionId\\\":5}}')\">Go</a>"}
        ]}]}"""

    private lateinit var server: PlatformServer
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun start() {
        server = PlatformServer.start(0, data)
    }

    @After
    fun stop() = server.stop()

    private fun config() = InAppConfiguration.Builder(key).setUrlInAppApi(server.inAppApiUrl())
        .setDefaultActivity(Activity::class.java.name).build()

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    private fun events(type: String) = server.events().filter { it.getString("type") == type }.map { it.getJSONObject("body") }

    private open inner class Show : ShowInAppCallback() {
        val seen = ArrayList<String>()
        override fun onLoad(id: String?, view: WebView?) { seen.add("load $id") }
        override fun onShowTimeFinished(id: String?, view: WebView?, delay: Int) { seen.add("time $id") }
        override fun onFail(id: String?, view: WebView?, failString: String?) { seen.add("fail $id $failString") }
        override fun didShowManyTimes(inApp: InApp?, error: com.oblazo.android.inapp.models.InAppErrorModel?) { seen.add("many ${inApp?.schema?.code}") }
    }

    private fun webView() = WebView(activity).also { activity.setContentView(it) }

    @Test
    fun showInAppDrawsTheCampaignAndSendsThePrint() {
        val webView = webView()
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { events("inapp/event/print").isNotEmpty() }
        assertEquals(listOf("load promo_banner"), show.seen)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.startsWith("<h1>Sale</h1>"))
        assertEquals(1001, events("inapp/event/print")[0].getInt("inAppId"))
    }

    @Test
    fun pageClickSendsOneClickEventAndOpensTheActionThroughTheHiddenActivity() {
        val webView = webView()
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { events("inapp/event/print").isNotEmpty() }
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        val bridge = shadowOf(webView).getJavascriptInterface("InAppOblazoInterface") as WebAppInterface
        bridge.onClick(page.substringAfter("onClick('").substringBefore("')").replace("\\\"", "\""))
        val app = shadowOf(activity.application)
        val hidden = app.nextStartedActivity
        assertEquals(HiddenInAppActivity::class.java.name, hidden.component!!.className)
        Robolectric.buildActivity(HiddenInAppActivity::class.java, hidden).create()
        val opened = app.nextStartedActivity
        assertEquals(Activity::class.java.name, opened.component!!.className)
        assertEquals(1001, InApp(opened.getStringExtra(InApp.EXTRA_INAPP)).inAppId)
        val statistics = app.nextStartedService
        Robolectric.buildService(StatisticInAppService::class.java, statistics).create().startCommand(0, 1)
        await { events("inapp/event/click").isNotEmpty() }
        Thread.sleep(300)
        val clicks = events("inapp/event/click")
        assertEquals(1, clicks.size)
        assertEquals(5, clicks[0].getInt("actionId"))
    }
}
