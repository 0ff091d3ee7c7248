package com.fendator.capacitor.start

import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * What a phone has and Robolectric leaves out, set up as plain stand-ins: the installed WebView
 * package that Capacitor checks, a cookie store that keeps which web views take third-party
 * cookies, an enrolled fingerprint sensor, whose answers come from Robolectric's
 * ShadowBiometricPrompt, and local HTTPS servers with a certificate that the JVM trusts.
 */
object Device {

    /**
     * The certificate of local HTTPS servers, which prepare() makes the JVM trust.
     */
    private val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    }

    fun httpsServer(): MockWebServer = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    }

    fun prepare() {
        trustLocalServers()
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

    private fun trustLocalServers() {
        val trustStore = File.createTempFile("local-servers", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("localhost", certificate.certificate)
            trustStore.outputStream().use { store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
    }

    private const val TRUST_STORE_PASSWORD = "local"

    private class CookieStore : RoboCookieManager() {
        private val thirdPartyAccepted = mutableSetOf<WebView>()

        override fun setAcceptThirdPartyCookies(webView: WebView, accept: Boolean) {
            if (accept) thirdPartyAccepted.add(webView) else thirdPartyAccepted.remove(webView)
        }

        override fun acceptThirdPartyCookies(webView: WebView) = webView in thirdPartyAccepted
    }
}
