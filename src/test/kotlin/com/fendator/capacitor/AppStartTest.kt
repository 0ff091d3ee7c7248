/*
 * Robolectric tests that start MainActivity through Device and check what the start leaves behind.
 * They cover the plugins registered on the Capacitor bridge, the loaded app URL, cookie and
 * orientation settings, and a chrome client and image loader across a stop and restart. They also
 * cover the delayed status bar colour and the handling of window insets.
 */
package com.fendator.capacitor

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import android.webkit.CookieManager
import coil.Coil
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.start.Device
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startBringsUpTheBridgeWithEveryPluginAndLoadsTheApp() {
        val controller = Device.startApp()
        val activity = controller.get()
        val bridge = activity.bridge

        listOf(
            "FendatorBiometrics", "FendatorAnalytics", "FendatorTabs", "FendatorPasscode",
            "FendatorParse", "FendatorMail", "FendatorSystem", "FendatorFilePicker",
            "FendatorImageGallery", "FendatorDeepLink", "FendatorPdfViewer", "FendatorPodcast",
            "FendatorChirper"
        ).forEach { assertNotNull(it, bridge.getPlugin(it)) }
        assertEquals(bridge.appUrl, shadowOf(bridge.webView).lastLoadedUrl)
        // Device's cookie store records which web views accept third-party cookies, so this passes
        // only if the app enabled them on the bridge's web view.
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(bridge.webView))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        val chromeClient = bridge.webView.webChromeClient
        assertTrue(chromeClient is AppWebChromeClient)
        val imageLoader = Coil.imageLoader(activity)
        // A full stop and restart cycle: the chrome client must survive it, while Coil's image
        // loader must be a new instance afterwards.
        controller.pause().stop().restart().start().resume()
        assertSame(chromeClient, bridge.webView.webChromeClient)
        assertNotSame(imageLoader, Coil.imageLoader(activity))
    }

    @Test
    fun statusBarTurnsTranslucentAfterTheWaitAndTheRootTakesTheBottomInset() {
        val activity = Device.startApp().get()
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, the layout already extends behind the status bar, but the bar's colour
        // changes only after the 300 ms wait below.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        assertNotEquals(STATUS_BAR, activity.window.statusBarColor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(STATUS_BAR, activity.window.statusBarColor)

        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        ViewCompat.dispatchApplyWindowInsets(
            root, WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build()
        )
        // Insets of top 24 and bottom 48 give the root padding 0 and 48: only the bottom inset is
        // applied, and the top stays under the translucent status bar.
        assertEquals(listOf(0, 48), listOf(root.paddingTop, root.paddingBottom))
    }

    private companion object {
        val STATUS_BAR = Color.parseColor("#66000000")
    }
}
