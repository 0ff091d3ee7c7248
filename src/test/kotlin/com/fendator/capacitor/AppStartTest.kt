package com.fendator.capacitor

import android.content.pm.ActivityInfo
import android.webkit.CookieManager
import coil.Coil
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = Device.prepare()

    @Test
    fun startBringsUpTheBridgeWithEveryPluginAndLoadsTheApp() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val bridge = activity.bridge

        listOf(
            "FendatorBiometrics", "FendatorAnalytics", "FendatorTabs", "FendatorPasscode",
            "FendatorParse", "FendatorMail", "FendatorSystem", "FendatorFilePicker",
            "FendatorImageGallery", "FendatorDeepLink", "FendatorPdfViewer", "FendatorPodcast",
            "FendatorChirper"
        ).forEach { assertNotNull(it, bridge.getPlugin(it)) }
        assertEquals(bridge.appUrl, shadowOf(bridge.webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(bridge.webView))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        val chromeClient = bridge.webView.webChromeClient
        assertTrue(chromeClient is AppWebChromeClient)
        val imageLoader = Coil.imageLoader(activity)
        controller.pause().stop().restart().start().resume()
        assertSame(chromeClient, bridge.webView.webChromeClient)
        assertNotSame(imageLoader, Coil.imageLoader(activity))
    }
}
