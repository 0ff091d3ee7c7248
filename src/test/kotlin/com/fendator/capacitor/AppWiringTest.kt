/*
 * Robolectric tests of the app's wiring: a push intent forwarded to a FendatorParse web listener,
 * the cookie interceptor on OkHttp requests, the screenshot preference turning FLAG_SECURE on and
 * off, and the defaults of the push analytics model. Device.prepare() runs before each test, so
 * the state it sets up is fresh even in tests that start no activity.
 */
package com.fendator.capacitor

import android.content.Intent
import android.view.WindowManager
import android.webkit.CookieManager
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.lanroZo.model.NOTIFICATION_STATE_AUTHORIZED
import com.lanroZo.model.PushNotificationsAnalyticsModel
import com.lanroZo.model.toAnalyticsTrackActivityEvent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppWiringTest {

    @Before
    fun setUp() = Device.prepare()

    @Test
    fun pushIntentReachesTheWebAppAndAnIntentWithoutDataDoesNot() {
        val controller = Device.startApp()
        val webApp = WebApp(controller.get().bridge)
        // Registers a web listener through the bridge; messages(listener) then returns what the
        // native side sent to it.
        val listener = webApp.send("FendatorParse", "addListener", org.json.JSONObject().put("eventName", "pushNotificationOpened"))

        // The com.parse.Data extra holds the push payload as JSON, and its alert field must arrive
        // under data in the event.
        controller.newIntent(Intent().putExtra("com.parse.Data", """{"alert":"Hello","url":"/news/1"}"""))
        val event = webApp.await { webApp.messages(listener).firstOrNull() }!!
        assertEquals("Hello", event.getJSONObject("data").getString("alert"))

        controller.newIntent(Intent().putExtra("other", "x"))
        // Waits 300 ms on a condition that is never met, which gives an intent without that extra
        // time to reach the listener, so the count below can show it did not.
        webApp.await(300) { null }
        assertEquals(1, webApp.messages(listener).size)
    }

    @Test
    fun requestsCarryTheWebViewCookieForTheirUrlAndTheAppHeader() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse()) }
            val url = server.url("/api/me").toString()
            val client = OkHttpClient.Builder().addInterceptor(AddCookieRequestInterceptor()).build()
            CookieManager.getInstance().setCookie(url, "session=abc")

            client.newCall(Request.Builder().url(url).build()).execute().close()
            val withCookie = server.takeRequest()
            assertEquals("session=abc", withCookie.getHeader("Cookie"))
            assertEquals(AddCookieRequestInterceptor.fendatorAppHeader.second, withCookie.getHeader("X-Fendator-App"))

            // After the cookies are cleared, the same request must have no Cookie header at all,
            // not an empty one.
            CookieManager.getInstance().removeAllCookies(null)
            client.newCall(Request.Builder().url(url).build()).execute().close()
            assertNull(server.takeRequest().getHeader("Cookie"))
        }
    }

    @Test
    fun screenshotPreferenceSetsAndClearsTheSecureFlag() {
        val activity = Device.startApp().get()
        val preferences = DefaultSharedPreferenceWrapper(activity)

        preferences.putBool(FendatorSystem.PREF_DISABLE_SCREENSHOTS, true)
        FendatorSystem.updateSecureFlag(activity)
        // Masking with FLAG_SECURE yields the flag itself when it is set and 0 when it is not.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        preferences.putBool(FendatorSystem.PREF_DISABLE_SCREENSHOTS, false)
        FendatorSystem.updateSecureFlag(activity)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun pushAnalyticsModelFillsInDefaultsAndBuildsTheEvent() {
        val event = PushNotificationsAnalyticsModel(
            pushNotificationState = NOTIFICATION_STATE_AUTHORIZED, soundEnabled = true
        ).toAnalyticsTrackActivityEvent()

        assertEquals("PushNotificationState", event.name)
        assertEquals("/api/notifications/events", event.url)
        // Fields left out of the constructor come back as false, -1 and "n/a" in the event data.
        assertEquals(
            mapOf(
                "pushNotificationState" to NOTIFICATION_STATE_AUTHORIZED, "soundEnabled" to true,
                "alertEnabled" to false, "badgeEnabled" to false, "alertStyle" to -1,
                "installationId" to "n/a"
            ),
            event.data
        )
    }
}
