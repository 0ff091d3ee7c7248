/*
 * Robolectric tests of the biometric lock driven by FendatorBiometrics. They turn the lock on
 * through a web call, then check that pausing covers the app, that resume asks for a fingerprint
 * only after the timeout, and that the authenticate call resolves or rejects. A cover is detected
 * by the content root being a ConstraintLayout instead of the web view, and the prompt's answers
 * are given through ShadowBiometricPrompt.
 */
package com.fendator.capacitor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import com.fendator.capacitor.start.descendants
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webApp: WebApp

    @Before
    fun setUp() {
        controller = Device.startApp()
        activity = controller.get()
        webApp = WebApp(activity.bridge)
    }

    private fun lock(enabled: Boolean) {
        val result = webApp.call("FendatorBiometrics", "setBiometricsEnabled", JSONObject().put("enabled", enabled))!!
        assertTrue(result.getBoolean("success"))
    }

    private fun content(): View = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun isCovered() = content() is ConstraintLayout

    /**
     * Sends the activity to the background and back, advancing the main looper clock by after in
     * between so the stored pause time is that old on resume.
     */
    private fun background(after: Duration = Duration.ZERO) {
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(after)
        controller.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun timestamp() = DefaultSharedPreferenceWrapper(activity).getLong(FendatorBiometrics.PREF_BIOMETRICS_TIMESTAMP)

    @Test
    fun pauseCoversTheAppKeepsTheFirstTimeAndBlocksScreenshots() {
        lock(true)
        controller.pause()
        assertTrue(isCovered())
        // The pause time is stored in preferences, and a later pause must keep this first value,
        // as checked after two minutes.
        val firstPause = timestamp()
        assertNotNull(firstPause)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        controller.resume()
        controller.pause()
        assertEquals(firstPause, timestamp())

        controller.resume()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun resumeAfterTheTimeoutAsksAndOnlyAMatchUncovers() {
        lock(true)
        background(Duration.ofMillis(FendatorBiometrics.BIOMETRIC_TIMEOUT_MILLIS + 1_000))
        assertTrue(isCovered())
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

        // An error answer from the prompt leaves the cover in place.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Canceled")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(isCovered())

        // The cover has exactly one button; clicking it opens a new prompt, and only a successful
        // match puts the web view back as the content root.
        content().descendants().filterIsInstance<Button>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(activity.bridge.webView, content())
    }

    @Test
    fun resumeWithinTheTimeoutUncoversWithoutAsking() {
        lock(true)
        // Five seconds is within the timeout, so resume uncovers the app and no prompt is shown.
        background(Duration.ofSeconds(5))
        assertFalse(isCovered())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun lockOffNeverCovers() {
        lock(false)
        controller.pause()
        assertFalse(isCovered())
        background(Duration.ofMinutes(5))
        assertFalse(isCovered())
    }

    @Test
    fun authenticateCallResolvesOnAMatchAndRejectsOnAFailure() {
        val matched = webApp.send("FendatorBiometrics", "authenticate")
        webApp.await { ShadowBiometricPrompt.getCurrentPrompt() }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(webApp.await { webApp.messages(matched).firstOrNull() }!!.getBoolean("success"))

        val failed = webApp.send("FendatorBiometrics", "authenticate")
        webApp.await { ShadowBiometricPrompt.getCurrentPrompt() }
        // A single failed match is enough for the call to resolve with success false.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertFalse(webApp.await { webApp.messages(failed).firstOrNull() }!!.getBoolean("success"))
    }
}
