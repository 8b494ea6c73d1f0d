/*
 * Drives the inbox client against a local platform stub and checks paging, status filters,
 * counters, single-message reads, status edits, webhook tokens and error codes. setUp seeds two
 * applications with the same five messages and stores the inbox URL, app key, device id and
 * external id in preferences. Each helper starts one asynchronous call and gives poll a list for
 * its callback to fill, so tests read results in plain order. Success paths add model objects and
 * error paths add the numeric code, so one assertEquals tells them apart.
 */
package com.oblazo.android.inbox

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.inbox.Utils.InboxAuthListener
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback
import com.oblazo.android.inbox.callbacks.InboxBaseCallback
import com.oblazo.android.inbox.callbacks.InboxCallback
import com.oblazo.android.inbox.callbacks.InboxCountersCallback
import com.oblazo.android.inbox.callbacks.InboxNextPageCallback
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxCounters
import com.oblazo.android.inbox.models.InboxNotification
import com.oblazo.android.inbox.models.InboxStatus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Implements InboxAuthListener on a wrapper of the application, so passing it as the context
     * is what gives webhook mode an auth config; the plain app context lacks it, and the last test
     * relies on that.
     */
    private val hook = object : ContextWrapper(app), InboxAuthListener {
        override fun getAuthConfig() = JSONObject().put("user", "client-7")
    }
    private lateinit var server: PlatformServer

    /**
     * day sets the sentAt date, so higher ids are newer; extra is spliced in before the closing
     * brace to add a status or an externalId.
     */
    private fun msg(id: Int, day: Int, extra: String) =
        """{"sendingId": $id, "campaignId": 9, "sentAt": "2026-01-0${day}T10:00:00.000Z", "message": {"title": "T$id", "body": "B$id"}$extra}"""

    @Before
    fun setUp() {
        // 102 carries click, 104 deleted and 105 another external id, so for client-7 the stub
        // holds 101 and 103 with no status field, 102 clicked and 104 deleted.
        val inbox = listOf(msg(101, 1, ""), msg(102, 2, """, "status": "click""""), msg(103, 3, ""),
            msg(104, 4, """, "status": "deleted""""), msg(105, 5, """, "externalId": "other"""")).joinToString()
        // Both apps get the same messages; only key-hook asks for webhook auth, used by the token
        // test after it switches the app key.
        server = PlatformServer.start(0, """{"applications": [
            {"appKey": "key-inbox", "id": 41, "configuration": {}, "inbox": [$inbox]},
            {"appKey": "key-hook", "id": 42, "configuration": {"inboxAuthMode": "webhook"}, "inbox": [$inbox]}]}""")
        // These must follow the stub start, since the inbox URL comes from it.
        CorePreferenceUtils.setInBoxApiURL(app, server.inboxApiUrl())
        CorePreferenceUtils.setAppKey(app, "key-inbox")
        CorePreferenceUtils.setDeviceId(app, "device-0001")
        CorePreferenceUtils.setExternalId(app, "client-7")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs start, then sleeps and idles the main looper until a callback adds a result or 10
     * seconds pass; single() fails the test both when nothing arrived and when a callback fired
     * more than once.
     */
    private fun poll(start: (MutableList<Any>) -> Unit): Any {
        val results = mutableListOf<Any>()
        start(results)
        val end = System.currentTimeMillis() + 10000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Robolectric holds back work posted to the main looper until it is idled, so
            // callbacks delivered there only fire here.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return results.single()
    }

    /**
     * Always asks for page 0; a null pageSize or status is passed through as is.
     */
    private fun inbox(ctx: Context = app, pageSize: Int? = null, status: Array<InboxStatus>? = null) = poll { r ->
        Inbox.getInbox(ctx, 0, pageSize, null, null, status, object : InboxCallback(ctx) {
            override fun onSuccess(inbox: Inbox) { r.add(inbox) }
            override fun onError(code: Int, message: String?, cause: String?) { r.add(code) }
        })
    }

    private fun nextPage(inbox: Inbox) = poll { r ->
        inbox.getNextPage(app, object : InboxNextPageCallback(app) {
            override fun onSuccess(inbox: Inbox, newNotifications: ArrayList<InboxNotification>) { r.add(inbox to newNotifications) }
            // errorId is nullable here; !! turns a null code into a failure instead of recording
            // it.
            override fun onError(errorId: Int?, errorMessage: String?, descriptionMessage: String?) { r.add(errorId!!) }
        })
    }

    private fun counters(ctx: Context = app) = poll { r ->
        Inbox.getMessagesCount(ctx, object : InboxCountersCallback(ctx) {
            override fun onSuccess(inboxCounters: InboxCounters) {
                r.add(listOf(inboxCounters.sent, inboxCounters.click, inboxCounters.deleted, inboxCounters.unread!!.count))
            }
            override fun onError(code: Int, message: String?, cause: String?) { r.add(code) }
        })
    }

    /**
     * The cast makes an error code, which poll returns as an Int, fail with a ClassCastException.
     */
    private fun one(start: (InboxNotificationsCallback) -> Unit) = poll { r ->
        start(object : InboxNotificationsCallback(app) {
            override fun onSuccess(inboxNotification: InboxNotification) { r.add(inboxNotification) }
            override fun onError(code: Int, message: String?, cause: String?) { r.add(code) }
        })
    } as InboxNotification

    private fun ids(list: List<InboxNotification>?) = list!!.map { it.sendingId }

    @Test
    fun pagesFollowOnTheSameInboxWithTheFilterUntilTheEnd() {
        // Newest first under SENT and DELETED: 104 and 103 fill page 0 of size 2 and 101 is left,
        // while count is the total of 3 matches, not the page size; clicked 102 is filtered out.
        val first = inbox(pageSize = 2, status = arrayOf(InboxStatus.SENT, InboxStatus.DELETED)) as Inbox
        assertEquals(3, first.count)
        assertEquals(listOf(104, 103), ids(first.notifications))
        assertEquals("T104", first.notifications!![0].message!!.title)

        // getNextPage hands back the same Inbox, appends the new page to its notifications and
        // moves page to 1; once nothing is left the next call ends in error 3011.
        val (same, added) = nextPage(first) as Pair<*, *>
        assertSame(first, same)
        assertEquals(listOf(101), ids(added as List<InboxNotification>))
        assertEquals(listOf(104, 103, 101), ids(first.notifications))
        assertEquals(1, first.page)
        assertEquals(3011, nextPage(first))

        // Without a filter, deleted 104 and the other user's 105 are left out, so a page of one
        // starts at 103 and the next holds 102.
        val unfiltered = inbox(pageSize = 1) as Inbox
        assertEquals(listOf(103), ids(unfiltered.notifications))
        assertEquals(listOf(102), ids((nextPage(unfiltered) as Pair<*, *>).second as List<InboxNotification>))
    }

    @Test
    fun countersFollowTheStatusesOnThePlatform() {
        // Order is sent, click, deleted, unread: 2 sent (101, 103), 1 click (102), 1 deleted (104)
        // and 2 unread.
        assertEquals(listOf(2, 1, 1, 2), counters())
    }

    @Test
    fun oneNotificationIsReadAndStatusesChangeOnThePlatform() {
        val inbox = inbox() as Inbox
        val info = one { inbox.getInfoFromNotification(app, 102, it) }
        assertEquals(listOf("click", "T102", "B102"), listOf(info.status, info.message!!.title, info.message!!.body))

        // The change shows both on the returned notification and in the status the stub stored.
        assertEquals("deleted", one { inbox.modifyStatusFromNotification(app, 101, InboxStatus.DELETED, it) }.status)
        assertEquals("deleted", server.inboxStatus("key-inbox", "client-7", 101))
        assertEquals("ok", poll { r ->
            inbox.massiveEditNotifications(app, arrayListOf(102, 103), InboxStatus.CLICK, object : InboxBaseCallback(app) {
                override fun onSuccess() { r.add("ok") }
                override fun onError(errorId: Int?, errorMessage: String?, descriptionMessage: String?) { r.add(errorId!!) }
            })
        })
        // With 101 deleted and 102, 103 clicked, sent drops to 0, click rises to 2 (102, 103),
        // deleted to 2 (101, 104) and unread to 0.
        assertEquals(listOf(0, 2, 2, 0), counters())
    }

    @Test
    fun webhookTokenIsIssuedCarriedAndRenewedWhenExpired() {
        // App key and auth mode are both switched so calls go to the webhook-configured app in
        // webhook mode.
        CorePreferenceUtils.setAppKey(app, "key-hook")
        CorePreferenceUtils.setInboxAuthMode(app, "webhook")
        val token = poll { r ->
            Inbox.generateAuthToken(hook, object : InboxAuthenticationCallback(hook) {
                override fun onSuccess(token: String) { r.add(token) }
                override fun onError(code: Int, message: String?, cause: String?) { r.add(code) }
            })
        }
        // The issued token is stored in preferences, and the next fetch through the hook succeeds
        // with it.
        assertEquals(token, CorePreferenceUtils.getAuthToken(app))
        assertEquals(3, (inbox(hook) as Inbox).count)

        // After the stub expires tokens the fetch still returns 3 messages and a different token
        // is stored, so an expired token is renewed within the call instead of surfacing as an
        // error.
        server.expireTokens()
        assertEquals(3, (inbox(hook) as Inbox).count)
        assertNotEquals(token, CorePreferenceUtils.getAuthToken(app))
        // Expiring again shows the counters call renews the token as well.
        server.expireTokens()
        assertEquals(listOf(2, 1, 1, 0), counters(hook))
    }

    @Test
    fun missingExternalIdOrListenerEndInErrors() {
        val inbox = inbox(pageSize = 1) as Inbox
        // Clearing the external id makes fetch, counters and next page each end in 3003, while the
        // Inbox fetched before stays usable once the id is restored.
        CorePreferenceUtils.setExternalId(app, null)
        assertEquals(3003, inbox(app))
        assertEquals(3003, counters())
        assertEquals(3003, nextPage(inbox))
        CorePreferenceUtils.setExternalId(app, "client-7")
        assertEquals(1, (nextPage(inbox) as Pair<*, *>).let { (it.second as List<*>).size })
        // Webhook mode with the plain app context, which does not implement InboxAuthListener,
        // ends in 3600.
        CorePreferenceUtils.setInboxAuthMode(app, "webhook")
        assertEquals(3600, inbox(app))
    }
}
