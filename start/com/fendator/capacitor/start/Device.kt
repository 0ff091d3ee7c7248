package com.fendator.capacitor.start

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.MediaFormat
import android.hardware.biometrics.BiometricManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

/**
 * What a phone has and Robolectric leaves out, set up as plain stand-ins: the installed WebView
 * package that Capacitor checks, a cookie store that keeps which web views take third-party
 * cookies, an enrolled fingerprint sensor, whose answers come from Robolectric's
 * ShadowBiometricPrompt, local HTTPS servers with a certificate that the JVM trusts, an MP3
 * decoder, and the binding of PodcastService.
 */
object Device {

    /** The certificate of local HTTPS servers, which prepare() makes the JVM trust. */
    private val certificate: HeldCertificate by lazy {
        // The localhost name lets HTTPS hostname checks accept the local servers.
        HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    }

    fun httpsServer(): MockWebServer = MockWebServer().apply {
        // The false argument means the server speaks HTTPS directly rather than acting as a tunnel
        // proxy.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    }

    /**
     * Prepares the phone and starts MainActivity as Android does.
     */
    fun startApp(): ActivityController<MainActivity> {
        // prepare() runs before the activity is built, so the WebView package, the cookie store
        // and the service binding exist when the bridge starts.
        prepare()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun prepare() {
        trustLocalServers()
        // Capacitor checks the installed WebView package at start.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.82"
        })
        // Swaps the shadow's cookie manager through its static field, so each prepare() starts
        // with an empty store.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", CookieStore())
        // Each test sees only the scripts recorded during its own run.
        RecordingWebView.scripts.clear()
        val context = RuntimeEnvironment.getApplication()
        // Reports biometrics as available, so the lock and the authenticate call reach
        // ShadowBiometricPrompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        addMp3Decoder()
        bindPodcastService(context)
    }

    private fun trustLocalServers() {
        // Each call writes a new temporary file. The lazy certificate is created once per JVM, so
        // every file holds the same entry.
        val trustStore = File.createTempFile("local-servers", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            // load(null, null) creates an empty key store to add the certificate to.
            load(null, null)
            setCertificateEntry("localhost", certificate.certificate)
            trustStore.outputStream().use { store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        }
        // The default SSL context reads these properties when it is first built. That is why the
        // certificate must not change between calls.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
    }

    private const val TRUST_STORE_PASSWORD = "local"

    /**
     * The phone's MP3 decoder: each frame of 1152 stereo samples becomes as much 16-bit silence,
     * which Robolectric's AudioTrack takes at the sample rate.
     */
    private fun addMp3Decoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        // Each input buffer is taken up to 4096 bytes, and each output is one frame of PCM.
        ShadowMediaCodec.addDecoder(MP3_DECODER, ShadowMediaCodec.CodecConfig(MP3_FRAME_BYTES, PCM_FRAME_BYTES) { input, output ->
            input.position(input.limit())
            // All-zero PCM is silence.
            output.put(ByteArray(PCM_FRAME_BYTES))
        })
    }

    private const val MP3_DECODER = "stand-in.mp3.decoder"
    private const val MP3_FRAME_BYTES = 4096
    /**
     * 1152 samples times 2 channels times 2 bytes gives 4608 bytes.
     */
    private const val PCM_FRAME_BYTES = 1152 * 2 * 2

    /**
     * Ends PodcastService, as the app's process would; a test that plays calls it before Robolectric
     * resets the receivers that the player has registered.
     */
    fun release() {
        podcastService?.destroy()
        // Cleared so a second release() and the next bind do not destroy the same service again.
        podcastService = null
    }

    /**
     * Android starts a bound service and hands its binder to the client; Robolectric leaves that.
     */
    private fun bindPodcastService(context: Application) {
        // Any service from an earlier prepare() is destroyed first, so only one is bound at a
        // time.
        release()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(context, PodcastService::class.java)
        val service = Robolectric.buildService(PodcastService::class.java, intent).create()
        podcastService = service
        // Registers the binder so a bindService() for this component gets the service's own
        // binder.
        shadowOf(context).setComponentNameAndServiceForBindService(intent.component, service.get().onBind(intent))
    }

    private var podcastService: ServiceController<PodcastService>? = null

    private class CookieStore : RoboCookieManager() {
        /**
         * Keyed by web view instance, so one web view's choice does not affect another.
         */
        private val thirdPartyAccepted = mutableSetOf<WebView>()

        override fun setAcceptThirdPartyCookies(webView: WebView, accept: Boolean) {
            if (accept) thirdPartyAccepted.add(webView) else thirdPartyAccepted.remove(webView)
        }

        override fun acceptThirdPartyCookies(webView: WebView) = webView in thirdPartyAccepted
    }
}
