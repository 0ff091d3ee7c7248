package com.fendator.capacitor.start

import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * What a phone has and Robolectric leaves out, set up as plain stand-ins: the installed WebView
 * package that Capacitor checks, a cookie store that keeps which web views take third-party
 * cookies, and an enrolled fingerprint sensor, whose answers come from Robolectric's
 * ShadowBiometricPrompt.
 */
object Device {

    fun prepare() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.82"
        })
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", CookieStore())
        RecordingWebView.scripts.clear()
        val context = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
    }

    private class CookieStore : RoboCookieManager() {
        private val thirdPartyAccepted = mutableSetOf<WebView>()

        override fun setAcceptThirdPartyCookies(webView: WebView, accept: Boolean) {
            if (accept) thirdPartyAccepted.add(webView) else thirdPartyAccepted.remove(webView)
        }

        override fun acceptThirdPartyCookies(webView: WebView) = webView in thirdPartyAccepted
    }
}
