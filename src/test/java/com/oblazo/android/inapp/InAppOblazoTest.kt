/*
 * Drives InAppOblazo end to end against a PlatformServer stub seeded with one application whose
 * campaigns cover each case the tests need: a templated banner with show and click limits, a
 * dismiss-forever popup, a form, a campaign named in clearCacheList, one with a one-second
 * cacheTtl, a richly filtered card, one whose version is not a number, and one with no html. Each
 * test shows or fetches a campaign by schema code, then `await` idles the main looper until the
 * stub logs events or the `Show` callback records entries. Assertions compare the exact callback
 * sequence on the client with event counts on the stub.
 */
package com.oblazo.android.inapp

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import com.oblazo.android.R
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inapp.callbacks.InAppCallback
import com.oblazo.android.inapp.callbacks.InAppTopicCallback
import com.oblazo.android.inapp.callbacks.InAppTopicListCallback
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.interfaces.WebAppInterface
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppDevice
import com.oblazo.android.inapp.models.InAppErrorModel
import com.oblazo.android.inapp.models.InAppTopic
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class InAppOblazoTest {
    private val key = "inapp-test-app"
    /**
     * Campaign 990 allows one show and is listed in clearCacheList with version 3 while its own
     * version is 2; the promo banner's onclick handler passes an app action with actionId 5, which
     * the click test extracts.
     */
    private val data = """{"applications": [{"appKey": "$key", "id": 1, "name": "In-app test",
        "configV2": {"serviceSyncTime": 0},
        "channels": {"inapp": {"enabled": true, "clearCacheList": [{"inAppId": 990, "version": 3}]}},
        "topics": [{"code": "offers", "name": "Offers", "channel": "inapp"}, {"code": "vip", "name": "VIP", "channel": "inapp"}],
        "inApps": [
          {"inAppId": 1001, "version": 1, "schema": {"code": "promo_banner", "width": 320, "height": 80},
           "properties": {"numberOfShows": 2, "numberOfClicks": 1, "showTime": 30, "action": {"type": "url", "url": "https://shop.example/promo", "actionId": 5}},
           "filters": {"platforms": ["android"]}, "customData": {"title": "Sale"},
           "html": "<h1>{{title}}</h1><a onclick=\"InAppOblazoInterface.onClick('{\\\"action\\\":{\\\"type\\\":\\\"app\\\",\\\"actionId\\\":5}}')\">Go</a>"}
,
          {"inAppId": 1002, "version": 1, "schema": {"code": "welcome_popup", "width": 300, "height": 400},
           "properties": {"dismissForever": true, "layout": {"borderRadius": "12"}}, "filters": {}, "html": "<p>Welcome</p>"},
          {"inAppId": 1003, "version": 2, "schema": {"code": "newsletter_form", "width": 320, "height": 240},
           "properties": {}, "filters": {}, "html": "<form><input id='email'><input id='age'></form>"},
          {"inAppId": 990, "version": 2, "schema": {"code": "old_offer"}, "properties": {"numberOfShows": 1}, "filters": {}, "html": "<p>Old</p>"},
          {"inAppId": 1004, "version": 1, "cacheTtl": 1, "schema": {"code": "flash_sale"}, "properties": {}, "filters": {}, "html": "<p>Flash</p>"},
          {"inAppId": 1005, "version": 1, "showOnce": true, "schema": {"code": "rich_card"}, "customData": {"title": "Card"},
           "properties": {"showTime": 8, "layout": {"borderRadius": "4", "title": {"text": "Hi", "color": {"r": "10", "g": "128", "b": "0", "a": "1"}},
             "backgroundColor": {"color": {"r": "255", "g": "255", "b": "255", "a": "1"}}}},
           "filters": {"platforms": ["android"], "areas": [3], "audience": {"segment": "vip"}, "deviceCodes": ["dev-1"], "deviceTypes": ["mobile", "tablet"], "browserTypes": ["chrome"]}, "html": "<p>Card</p>"},
          {"inAppId": 1006, "version": "draft", "schema": {"code": "draft_banner"}, "properties": {}, "filters": {}, "html": "<p>Draft</p>"},
          {"inAppId": 1007, "version": 1, "schema": {"code": "no_page"}, "properties": {}, "filters": {}}
        ]}]}"""

    private lateinit var server: PlatformServer
    /**
     * JUnit makes a new test instance for each method, so every test gets its own resumed
     * activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun start() {
        server = PlatformServer.start(0, data)
    }

    @After
    fun stop() = server.stop()

    /**
     * Click actions open the default activity set here, which the click test checks by class name.
     */
    private fun config() = InAppConfiguration.Builder(key).setUrlInAppApi(server.inAppApiUrl())
        .setDefaultActivity(Activity::class.java.name).build()

    /**
     * Polls the condition for up to 10 seconds, idling the main looper between checks, and the
     * final assertion fails the test if it is still false.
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
     * Returns the bodies of the events the stub received with the given type, in arrival order.
     */
    private fun events(type: String) = server.events().filter { it.getString("type") == type }.map { it.getJSONObject("body") }

    /**
     * Records each callback as a short string so tests can compare the exact sequence and show
     * that no other callback fired; it is open so tests can add overrides that append to the same
     * list.
     */
    private open inner class Show : ShowInAppCallback() {
        val seen = ArrayList<String>()
        override fun onLoad(id: String?, view: WebView?) { seen.add("load $id") }
        override fun onShowTimeFinished(id: String?, view: WebView?, delay: Int) { seen.add("time $id") }
        override fun onFail(id: String?, view: WebView?, failString: String?) { seen.add("fail $id $failString") }
        override fun didShowManyTimes(inApp: InApp?, error: InAppErrorModel?) { seen.add("many ${inApp?.schema?.code}") }
        override fun didClickOut(inApp: InApp?, error: InAppErrorModel?) { seen.add("out ${inApp?.schema?.code}") }
        override fun didExpired(inApp: InApp?, error: InAppErrorModel?) { seen.add("expired ${inApp?.schema?.code}") }
    }

    /**
     * The view is set as the activity's content before the campaign is shown into it.
     */
    private fun webView() = WebView(activity).also { activity.setContentView(it) }

    @Test
    fun showInAppDrawsTheCampaignAndSendsThePrint() {
        val webView = webView()
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { events("inapp/event/print").isNotEmpty() }
        // A single load entry shows that no fail or limit callback fired.
        assertEquals(listOf("load promo_banner"), show.seen)
        // The {{title}} placeholder in the html is replaced by the customData title, so the page
        // starts with the filled heading.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.startsWith("<h1>Sale</h1>"))
        assertEquals(1001, events("inapp/event/print")[0].getInt("inAppId"))
    }

    @Test
    fun pageClickSendsOneClickEventAndOpensTheActionThroughTheHiddenActivity() {
        val webView = webView()
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { events("inapp/event/print").isNotEmpty() }
        // The JSON argument is cut out of the loaded page's onclick attribute and its escaped
        // quotes are restored, then passed to the bridge the way the page script would.
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        val bridge = shadowOf(webView).getJavascriptInterface("InAppOblazoInterface") as WebAppInterface
        bridge.onClick(page.substringAfter("onClick('").substringBefore("')").replace("\\\"", "\""))
        val app = shadowOf(activity.application)
        // The click first starts HiddenInAppActivity; Robolectric only records that start, so the
        // test creates the activity itself, which then starts the configured default activity.
        val hidden = app.nextStartedActivity
        assertEquals(HiddenInAppActivity::class.java.name, hidden.component!!.className)
        Robolectric.buildActivity(HiddenInAppActivity::class.java, hidden).create()
        val opened = app.nextStartedActivity
        assertEquals(Activity::class.java.name, opened.component!!.className)
        val carried = InApp(opened.getStringExtra(InApp.EXTRA_INAPP))
        // The campaign travels in the intent extra as a string; showTime 30 in the data comes back
        // as 30000.
        assertEquals(listOf(1001, 30000), listOf(carried.inAppId, carried.properties.showTime))
        // The click also starts StatisticInAppService, which the test runs by hand so that it
        // posts the click event.
        val statistics = app.nextStartedService
        Robolectric.buildService(StatisticInAppService::class.java, statistics).create().startCommand(0, 1)
        await { events("inapp/event/click").isNotEmpty() }
        // The short wait before counting again lets a duplicate click post arrive, so the
        // assertion of one click is meaningful.
        Thread.sleep(300)
        val clicks = events("inapp/event/click")
        assertEquals(1, clicks.size)
        assertEquals(5, clicks[0].getInt("actionId"))
    }

    @Test
    fun inAppTopicsListSubscribeAndUnsubscribe() {
        // The topic calls take no configuration, so it must be stored first.
        InAppOblazo.setConfiguration(activity, config())
        val listed = ArrayList<String>()
        val list = object : InAppTopicListCallback(activity) {
            override fun onSuccess(topics: ArrayList<InAppTopic>?) { listed.add(topics!!.joinToString { "${it.code}=${it.subscribed}" }) }
            override fun onFail(error: ErrorModel?) { listed.add("fail") }
        }
        val codes = ArrayList<String>()
        val change = object : InAppTopicCallback() {
            override fun onSuccess(topicCodes: String) { codes.add(topicCodes) }
            override fun onError(error: InAppErrorModel?) { codes.add("error") }
        }
        // These callbacks have fired by the time the assertion runs, with no await, and each
        // reports the whole subscribed set as a JSON array: after vip is unsubscribed only offers
        // remains.
        InAppOblazo.topicsSubscribe(activity, arrayOf("offers", "vip"), change)
        InAppOblazo.topicsUnsubscribe(activity, arrayOf("vip"), change)
        assertEquals(listOf("[\"offers\",\"vip\"]", "[\"offers\"]"), codes)
        InAppOblazo.topicsList(activity, list)
        // The cast selects the overload that takes a BaseCallback; both overloads must report the
        // same subscription states.
        InAppOblazo.topicsList(activity, list as BaseCallback)
        await { listed.size == 2 }
        assertEquals(listOf("offers=true, vip=false", "offers=true, vip=false"), listed)
    }

    @Test
    fun formSubmitPostsItsFieldsSendsTheCustomerFieldsToTheCustomerAndRejectsAnEmptyRequiredField() {
        val webView = webView()
        // Fields flagged sendToCustomer go to the customer API, which needs this URL and an
        // external id.
        CorePreferenceUtils.setApiURL(activity, server.deviceApiUrl())
        CorePreferenceUtils.setExternalId(activity, "client-9")
        val submitted = ArrayList<String>()
        val show = object : Show() {
            override fun didFormSubmit(inApp: InApp?) { submitted.add("submit ${inApp?.inAppId}") }
            override fun didFormError(inApp: InApp?, errors: ArrayList<InAppErrorModel>?) { submitted.add("error ${errors!![0].descriptionMessage}") }
        }
        InAppOblazo.showInApp(activity, config(), "newsletter_form", webView, show)
        await { events("inapp/event/print").isNotEmpty() }
        val bridge = shadowOf(webView).getJavascriptInterface("InAppOblazoInterface") as WebAppInterface
        val form = """{"formId": "newsletter", "inputs": [{"id": "email", "type": "text", "required": true, "sendToCustomer": true},
            {"id": "age", "type": "number", "required": true}]}"""
        // The first submit leaves the required email empty and must end in didFormError naming
        // email with nothing posted; the second posts the form and sends email to the customer.
        bridge.submit(form, """{"email": "", "age": "30"}""", """{"email": ""}""")
        bridge.submit(form, """{"email": "ana@example.com", "age": "30"}""", """{"email": "ana@example.com"}""")
        await { events("inapp/event/form").isNotEmpty() }
        assertEquals(listOf("error email", "submit 1003"), submitted)
        val posted = events("inapp/event/form")
        assertEquals(1, posted.size)
        assertEquals("ana@example.com", posted[0].getJSONObject("form").getString("email"))
        // The posted form carries the campaign's own version, 2 for newsletter_form.
        assertEquals(2, posted[0].getInt("version"))
        await { server.customers().isNotEmpty() }
        assertEquals("client-9", server.customers().single().getString("customerId"))
        assertEquals("{\"email\":\"ana@example.com\"}", server.customers().single().getJSONObject("fields").toString())
    }

    @Test
    fun popupOpensItsCloseButtonDismissesItAndDismissForeverKeepsItAway() {
        // The shadow window manager lists the views added as windows, so the popup appears as the
        // last one.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        val show = object : Show() {
            override fun didClosed() { seen.add("closed") }
            override fun didDismissForever(inApp: InApp?, error: InAppErrorModel?) { seen.add("forever ${inApp?.inAppId}") }
        }
        InAppOblazo.showPopUp(config(), activity, activity.window.decorView, "welcome_popup", null, false, show)
        await { events("inapp/event/print").isNotEmpty() }
        val popup = windows.views.last()
        val page = shadowOf(popup.findViewById<WebView>(R.id.inAppPopUp)).lastLoadDataWithBaseURL.data
        assertTrue(page.startsWith("<p>Welcome</p>"))
        // The close button removes the popup window and triggers didClosed.
        popup.findViewById<ImageButton>(R.id.imageView)!!.performClick()
        assertTrue(popup !in windows.views)
        // The popup has dismissForever set, so after one close the second request reports
        // didDismissForever for 1002 with no new print, keeping the print count at 1.
        InAppOblazo.showPopUp(config(), activity, activity.window.decorView, "welcome_popup", null, false, show)
        await { "forever 1002" in show.seen }
        assertEquals(listOf("load welcome_popup", "closed", "forever 1002"), show.seen)
        assertEquals(1, events("inapp/event/print").size)
    }

    @Test
    fun initFetchesTheInAppConfigurationAndPrunesTheCampaignsItListsFromTheCache() {
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "old_offer", webView(), show)
        await { show.seen.size == 1 }
        // The first show makes the client fetch the application configuration, which is stored and
        // must include campaign 990.
        assertTrue(CorePreferenceUtils.getConfigV2(activity)!!.contains("\"inAppId\":990"))
        assertEquals(listOf("01:00", "05:00"), listOf(CorePreferenceUtils.getMaintenanceStart(activity), CorePreferenceUtils.getMaintenanceEnd(activity)))
        // Campaign 990 allows only one show, yet this second show must load and print again
        // because the campaign is listed in clearCacheList.
        InAppOblazo.showInApp(activity, config(), "old_offer", webView(), show)
        await { events("inapp/event/print").size == 2 }
        assertEquals(listOf("load old_offer", "load old_offer"), show.seen)
        assertEquals(2, events("inapp/event/print").size)
    }

    @Test
    fun showMultipleInAppShowsEachCodeInItsOwnView() {
        val views = arrayListOf(WebView(activity), WebView(activity))
        activity.setContentView(LinearLayout(activity).apply { views.forEach { addView(it) } })
        val show = Show()
        // Codes and views are paired by index, so welcome_popup draws into the second view.
        InAppOblazo.showMultipleInApp(activity, config(), arrayListOf("promo_banner", "welcome_popup"), ArrayList(views), show)
        await { events("inapp/event/print").size == 2 }
        assertEquals(listOf("load promo_banner", "load welcome_popup"), show.seen)
        assertTrue(shadowOf(views[1]).lastLoadDataWithBaseURL.data.startsWith("<p>Welcome</p>"))
    }

    @Test
    fun clickAndShowLimitsStopACampaignFromTheCache() {
        val webView = webView()
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { show.seen.size == 1 }
        (shadowOf(webView).getJavascriptInterface("InAppOblazoInterface") as WebAppInterface)
            .onClick("""{"action": {"type": "no_action"}}""")
        // With numberOfClicks 1 reached by the click above, this show reports didClickOut; the
        // next one reports didShowManyTimes, and neither prints.
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { show.seen.size == 2 }
        InAppOblazo.showInApp(activity, config(), "promo_banner", webView, show)
        await { show.seen.size == 3 }
        assertEquals(listOf("load promo_banner", "out promo_banner", "many promo_banner"), show.seen)
        assertEquals(1, events("inapp/event/print").size)
    }

    @Test
    fun anExpiredCampaignIsReportedAndFetchedAgain() {
        val show = Show()
        InAppOblazo.showInApp(activity, config(), "flash_sale", webView(), show)
        await { show.seen.size == 1 }
        // Campaign 1004 has cacheTtl 1, so after a wait of more than two seconds the cached copy
        // is stale: the next show reports didExpired, then loads a fresh copy and prints again.
        Thread.sleep(2100)
        InAppOblazo.showInApp(activity, config(), "flash_sale", webView(), show)
        await { events("inapp/event/print").size == 2 }
        assertEquals(listOf("load flash_sale", "expired flash_sale", "load flash_sale"), show.seen)
        assertEquals(2, events("inapp/event/print").size)
    }

    @Test
    fun inAppGetAndShowCustomInAppReturnTheModelAndTheCacheGivesBackWhatWasStored() {
        val models = ArrayList<Any>()
        val got = object : InAppCallback(activity) {
            override fun onSuccess(inApp: InApp) { models.add(inApp) }
            override fun onError(id: Int, name: String?, message: String?) { models.add(id) }
        }
        // An application key the stub does not know ends in onError with id 401.
        InAppOblazo.showCustomInApp(activity, InAppConfiguration.Builder("unknown-app").setUrlInAppApi(server.inAppApiUrl()).build(), "rich_card", got)
        await { models.size == 1 }
        assertEquals(listOf<Any>(401), models)
        models.clear()
        InAppOblazo.setConfiguration(activity, config())
        // inAppGet and the two showCustomInApp calls that follow must return equal models, and
        // none of them sends a print event.
        InAppOblazo.inAppGet(activity, "rich_card", got)
        await { models.size == 1 }
        InAppOblazo.showCustomInApp(activity, config(), "rich_card", got)
        await { models.size == 2 }
        InAppOblazo.showCustomInApp(activity, config(), "rich_card", got)
        await { models.size == 3 }
        val inApps = models.map { it as InApp }
        val seen = inApps.map { m -> m.properties.layout.let { listOf(m.inAppId, m.properties.showTime, it.borderRadius, it.title?.g,
            it.backgroundColor?.r, m.filters.areas, m.filters.audience?.getString("segment"), m.customData["title"], m.isShowOnce) } }
        // Expected values: showTime 8 comes back as 8000, color parts stay strings, and areas, the
        // audience segment, the customData title and showOnce come from the seeded data.
        assertEquals(listOf(1005, 8000, "4", "128", "255", listOf(3), "vip", "Card", true), seen[0])
        assertEquals(listOf(seen[0], seen[0]), seen.drop(1))
        // All three models give the same filters string, so the stored copy matches the one
        // fetched first.
        assertEquals(1, inApps.map { it.filters.toString() }.distinct().size)
        assertEquals(listOf(listOf("dev-1"), listOf("mobile", "tablet"), listOf("chrome")),
            inApps[2].filters.let { listOf(it.deviceCodes, it.deviceTypes, it.browserTypes) })
        // Writing the model into an Intent parcel and reading it back checks that nested schema,
        // customData, layout and filters survive serialization.
        val parcel = Parcel.obtain().apply { Intent().putExtra("inApp", inApps[2]).writeToParcel(this, 0); setDataPosition(0) }
        val carried = Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("inApp", InApp::class.java)!!
        assertEquals(listOf(1005, "rich_card", "Card", "128", listOf("chrome")),
            listOf(carried.inAppId, carried.schema.code, carried.customData["title"], carried.properties.layout.title?.g, carried.filters.browserTypes))
        assertEquals(0, events("inapp/event/print").size)
    }

    @Test
    fun aCampaignThatCannotBeReadOrWhosePageFailsIsReportedAsAFailure() {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        val show = Show()
        // A non-numeric version fails with "general error", and a campaign without html fails with
        // "InApp error with content".
        InAppOblazo.showInApp(activity, config(), "draft_banner", webView(), show)
        await { show.seen.size == 1 }
        InAppOblazo.showInApp(activity, config(), "no_page", webView(), show)
        await { show.seen.size == 2 }
        assertEquals(listOf("fail draft_banner general error", "fail no_page InApp error with content"), show.seen)
        // A popup for the html-less campaign fails the same way and must leave no popup window
        // behind.
        InAppOblazo.showPopUp(config(), activity, activity.window.decorView, "no_page", null, false, show)
        await { show.seen.count { it.startsWith("fail no_page") } == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windows.views.none { it.findViewById<WebView>(R.id.inAppPopUp) != null })
        assertEquals(0, events("inapp/event/print").size)
    }

    @Test
    fun logInAndLogOutSetTheExternalCodeTheInAppDeviceSends() {
        // logIn sets the externalCode that InAppDevice puts in its JSON, and logOut removes that
        // key entirely.
        InAppOblazo.logIn(activity, "client-5")
        assertEquals("client-5", InAppDevice(activity).toJson().getString("externalCode"))
        InAppOblazo.logOut(activity)
        assertTrue(!InAppDevice(activity).toJson().has("externalCode"))
    }
}
