/*
 * Tests the CustomerOblazo customer calls against a PlatformServer stub that is seeded with one
 * application (key key-customer, id 31) and restarted for each test. setUp points the device API
 * URL at the stub and stores the app key, device id and external id that the calls read from
 * preferences. `await` and `fields` start an asynchronous call whose callback appends to a list,
 * and `poll` idles the main looper until a result arrives. The tests then check the returned
 * models and the records the stub keeps.
 */
package com.oblazo.android.customer

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.customer.callbacks.CustomerCallback
import com.oblazo.android.customer.callbacks.CustomerFieldCallback
import com.oblazo.android.customer.models.Customer
import com.oblazo.android.customer.models.CustomerField
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class CustomerOblazoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        // Port 0 picks a free port; the application id 31 comes back as the string "31" in
        // applicationId.
        server = PlatformServer.start(0, """{"applications": [{"appKey": "key-customer", "id": 31, "configuration": {}}]}""")
        CorePreferenceUtils.setApiURL(app, server.deviceApiUrl())
        CorePreferenceUtils.setAppKey(app, "key-customer")
        CorePreferenceUtils.setDeviceId(app, "device-0001")
        // This external id comes back as customerId; the last test clears it to provoke a
        // bad-request error.
        CorePreferenceUtils.setExternalId(app, "client-7")
    }

    @After
    fun tearDown() = server.stop()

    private fun await(start: (CustomerCallback) -> Unit): Any {
        val results = mutableListOf<Any>()
        start(object : CustomerCallback(app) {
            // The !! turns a null customer or error into an exception inside the callback, so no
            // result is recorded and the poll fails.
            override fun onSuccess(customer: Customer?) { results.add(customer!!) }
            override fun onError(errorModel: ErrorModel?) { results.add(errorModel!!) }
        })
        return poll(results)
    }

    private fun fields(names: ArrayList<String>?): Any {
        val results = mutableListOf<Any>()
        CustomerOblazo.getCustomerInformation(app, names, object : CustomerFieldCallback(app) {
            // Only the field keys are kept, so assertions compare plain lists of names.
            override fun onSuccess(customerField: ArrayList<CustomerField>?) { results.add(customerField!!.map { it.customerFieldKey }) }
            override fun onError(errorModel: ErrorModel?) { results.add(errorModel!!) }
        })
        return poll(results)
    }

    private fun poll(results: List<Any>): Any {
        val end = System.currentTimeMillis() + 10000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() fails if no callback arrived within 10 seconds or if more than one fired, so a
        // repeated delivery is caught as well.
        return results.single()
    }

    @Test
    fun fieldsAreAssignedReadAndDeletedOnTheCustomer() {
        // Assigning fields to a customer that does not yet exist returns a customer tied to
        // client-7 and application 31.
        val assigned = await { CustomerOblazo.updateValueToCustomerFields(app, JSONObject().put("name", "Ana").put("age", 30), it) } as Customer
        assertEquals("client-7", assigned.customerId)
        assertEquals("31", assigned.applicationId)

        val fetched = await { CustomerOblazo.getCustomer(app, it) } as Customer
        assertEquals(assigned.id, fetched.id)
        // Fields come back in the order the names were requested.
        assertEquals(listOf("name", "age"), fields(arrayListOf("name", "age")))

        await { CustomerOblazo.deleteValuesFromCustomerFields(app, arrayListOf("age"), it) }
        // Passing null asks for every field; after deleting age only name is left, and the stub's
        // stored record holds exactly that one field.
        assertEquals(listOf("name"), fields(null))
        assertEquals("{\"name\":\"Ana\"}", server.customers().single().getJSONObject("fields").toString())
    }

    @Test
    fun customEventReachesThePlatformForTheCustomer() {
        // The custom event also returns the customer, and the stub logs it as
        // customer/event/custom with eventType and customData in its body.
        val customer = await { CustomerOblazo.sendCustomEvent(app, "purchase", JSONObject().put("amount", 3), it) } as Customer
        assertEquals("client-7", customer.customerId)
        val event = server.events().last()
        assertEquals("customer/event/custom", event.getString("type"))
        assertEquals("purchase", event.getJSONObject("body").getString("eventType"))
        assertEquals(3, event.getJSONObject("body").getJSONObject("customData").getInt("amount"))
    }

    @Test
    fun unknownCustomerAndMissingExternalIdEndInErrors() {
        // A fresh stub has no customer, so the lookup reports API_NOT_FOUND; once the external id
        // is cleared, both the customer and field reads end in BAD_REQUEST_SERVER_ERROR.
        assertEquals(ErrorCode.API_NOT_FOUND, (await { CustomerOblazo.getCustomer(app, it) } as ErrorModel).errorCode)
        CorePreferenceUtils.setExternalId(app, null)
        assertEquals(ErrorCode.BAD_REQUEST_SERVER_ERROR, (await { CustomerOblazo.getCustomer(app, it) } as ErrorModel).errorCode)
        assertEquals(ErrorCode.BAD_REQUEST_SERVER_ERROR, (fields(null) as ErrorModel).errorCode)
    }
}
