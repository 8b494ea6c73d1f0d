/*
 * Robolectric tests of the React Native bridge parsers. They cover topic arrays given as maps or
 * plain codes, push and device models turned into maps, and an in-app model turned into a map and
 * read back, plus its error map.
 */
package com.eltavia.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppErrorCode
import com.oblazo.android.inapp.models.InAppErrorMessage
import com.oblazo.android.inapp.models.InAppErrorModel
import com.oblazo.android.push.models.Device
import com.oblazo.android.push.models.Push
import com.oblazo.android.push.models.Topic
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OblazoParseTest {
    /**
     * This supplies the context that the Push and Device constructors take.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun topicsAreReadAsMapsOrCodesAndWrittenWithTheirJsonKeys() {
        // Maps contribute their code with the name optional, and the input order is kept.
        assertEquals(listOf("news", "sports"), OblazoPushParse.parseTopicArray(JavaOnlyArray.of(JavaOnlyMap.of("code", "news", "name", "News"), JavaOnlyMap.of("code", "sports"))).toList())
        assertEquals(listOf("news"), OblazoPushParse.parseTopicString(JavaOnlyArray.of("news")).toList())
        val topic = Topic().apply { code = "news"; name = "News"; subscribed = true }
        // The expected JSON pins the keys topicsToMap writes and the defaults visible false and
        // channel PUSH for a topic that set only code, name and subscribed.
        assertEquals("""[{"code":"news","name":"News","visible":false,"subscribed":true,"channel":"PUSH"}]""", OblazoPushParse.topicsToMap(arrayOf(topic)).toString())
    }

    @Test
    fun pushAndDeviceMapsCarryTheModelsJson() {
        // The data field is JSON held inside a string, and it must stay a string in the map.
        val push = OblazoPushParse.pushToMap(Push(app, """{"appKey": "k", "id": 7, "title": "Hi", "data": "{\"a\":1}"}"""))
        assertEquals("k", push.getString("appKey"))
        assertEquals(7, push.getInt("id"))
        assertEquals("{\"a\":1}", push.getString("data"))
        val device = OblazoPushParse.deviceToMap(Device(app, """{"deviceId": "d-1", "enabled": true, "pushToken": "t-1"}"""))!!
        assertEquals("d-1", device.getString("deviceId"))
        assertEquals(true, device.getBoolean("enabled"))
        assertEquals("t-1", device.getString("pushToken"))
        // The input JSON has no platform, yet the map carries "android".
        assertEquals("android", device.getString("platform"))
    }

    @Test
    fun inAppMapsGoBackToTheSameInApp() {
        val inApp = InApp("""{"inAppId": 901, "version": 2, "schema": {"code": "welcome", "width": 300, "height": 400}, "properties": {"showTime": 0}, "filters": {}}""")
        val map = OblazoInAppParse.inAppToMap(inApp)!!
        assertEquals(901, map.getInt("inAppId"))
        // getInApp rebuilds the model from the map, so schema code and version must survive the
        // round trip.
        val back = OblazoInAppParse.getInApp(map)
        assertEquals("welcome", back.schema.code)
        assertEquals(2, back.version)
        val error = OblazoInAppParse.inAppErrorToMap(InAppErrorModel(InAppErrorCode.INAPP_WAS_EXPIRED, InAppErrorMessage.INAPP_WAS_EXPIRED, "901"))!!
        // The error map carries the numeric code pinned here and uses the third constructor
        // argument as descriptionMessage.
        assertEquals(2101, error.getInt("errorCode"))
        assertEquals("901", error.getString("descriptionMessage"))
    }
}
