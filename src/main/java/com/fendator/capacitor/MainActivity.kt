/*
 * Hosts the Capacitor web bridge, registers its plugins, and swaps the whole content view between
 * the web view and a lock screen when biometrics are enabled. onCreate builds the lock view, whose
 * button reads biometricPlugin, a field that is only assigned in onStart. onStart installs the
 * chrome client once, passes the server URL to the cookie interceptor and checks after layout
 * whether content draws under the status bar. onPause locks the screen and saves a timestamp;
 * onResume checks the timer and either keeps the lock and asks for authentication or restores the
 * web view. Each resume also replaces Coil's global image loader with one whose HTTP client uses
 * the cookie interceptor.
 */
package com.fendator.capacitor

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.memory.MemoryCache
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics.Companion.biometricTimerElapsed
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics.Companion.biometricsEnabled
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics.Companion.setTimeStamp
import com.fendator.capacitor.plugin.biometrics.view.BiometricView
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.parse.parsePlugin
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.pdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.fendator.capacitor.util.system.StringManager
import com.fendator.capacitor.util.system.ThemeUtils
import okhttp3.OkHttpClient

/**
 * A BridgeActivity responsible for configuring the Bridge and registering the plugins.
 */
class MainActivity : BridgeActivity() {

  /**
   * True while clBlock is the content view; onPause checks it so a second pause while locked does
   * not overwrite the saved timestamp.
   */
  private var appIsBlocked = false
  private lateinit var clBlock: ConstraintLayout
  private lateinit var biometricPlugin: FendatorBiometrics
  private val TAG = "MainActivity"
  /**
   * onStart runs on every return to the foreground, so this flag keeps AppWebChromeClient from
   * being installed more than once.
   */
  private var didSetWebChromeClient = false


  @SuppressLint("RestrictedApi")
  public override fun onCreate(savedInstanceState: Bundle?) {
    // Set orientation
    if (resources.getBoolean(R.bool.portrait_only)) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // Do all custom "registerPlugin" calls BEFORE "super.onCreate(savedInstanceState)"
    registerPlugin(FendatorBiometrics::class.java)

    // Create ConstraintLayout
    clBlock = BlockView.init(
      this@MainActivity,
      AppCompatResources.getDrawable(this, R.drawable.ic_lock),
      StringManager.getString(this, R.string.BiometricsBlockViewTitle),
      StringManager.getString(this, R.string.BiometricsBlockViewMessage),
      getString(R.string.BiometricsBlockViewButtonTitle),
      ThemeUtils.getColorSet()
    ) {
      // The click handler runs only after the view is shown. By then onStart has assigned
      // biometricPlugin.
      BiometricView.create(
        bridge.activity, biometricPlugin
      ).showBiometricDialog()
    }

    registerPlugin(FendatorAnalytics::class.java)
    registerPlugin(FendatorTabs::class.java)
    registerPlugin(FendatorPasscode::class.java)
    registerPlugin(FendatorParse::class.java)
    registerPlugin(FendatorMail::class.java)
    registerPlugin(FendatorSystem::class.java)
    registerPlugin(FendatorFilePicker::class.java)
    registerPlugin(FendatorImageGallery::class.java)
    registerPlugin(FendatorDeepLink::class.java)
    registerPlugin(FendatorPdfViewer::class.java)
    registerPlugin(FendatorPodcast::class.java)
    registerPlugin(FendatorChirper::class.java)

    // The bridge is built here from the plugins registered above, so any registerPlugin call
    // placed after this line would not be included.
    super.onCreate(savedInstanceState)
  }

  override fun onStart() {
    super.onStart()

    setCustomWebChromeClient()

    // The plugin is looked up by name. onStart runs before onResume, so configureBlockView and the
    // lock button can use the field.
    biometricPlugin = bridge.getPlugin("FendatorBiometrics").instance as FendatorBiometrics

    // accept third-party cookies in the webview
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptThirdPartyCookies(bridge.webView, true)
    // The interceptor reads this value when Coil's HTTP client sends requests. The client is built
    // in onResume, which follows onStart.
    AddCookieRequestInterceptor.serverUrl = bridge.serverUrl

    calculateStatusBarHeight()
  }

  override fun onResume() {
    Log.v(TAG, "onResume")
    registerCoilImageLoader()
    // This decides which view to show before super.onResume runs.
    configureBlockView()
    super.onResume()
  }

  override fun onPause() {
    Log.v(TAG, "onPause")
    CookieManager.getInstance().flush() // commit the cookies to persistent storage
    // The content is locked while paused, and the time is saved only on the first pause of a lock.
    // The biometric timer therefore counts from when the user first left the app.
    if (FendatorBiometrics.biometricsEnabled(this)) {
      if (!appIsBlocked) {
        blockContentView(true)
        // Save timestamp
        setTimeStamp(applicationContext)
      }
    }
    super.onPause()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // When parsePlugin is null, the new intent is not forwarded.
    bridge.parsePlugin?.handleNewIntent(intent)
  }

  private fun setCustomWebChromeClient() {
    if (didSetWebChromeClient) {
      return
    }
    bridge.webView.webChromeClient = AppWebChromeClient(bridge)
    didSetWebChromeClient = true
  }

  /**
   * The listener removes itself on its first global layout, so each call checks only once. A
   * visible frame whose top is 0 means the window starts at the top edge of the screen. In that
   * case the code switches to a fullscreen layout and pads the bottom inset.
   */
  private fun calculateStatusBarHeight() {
    val decorView: ViewGroup = window.decorView as ViewGroup
    decorView.viewTreeObserver.addOnGlobalLayoutListener(
      object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
          val frame = Rect()
          decorView.getWindowVisibleDisplayFrame(frame)
          // content is drawn behind the status bar
          if (frame.top == 0) {
            this@MainActivity.setLayoutFullscreen()
            this@MainActivity.addWindowInsetListener()
          }
        }
      }
    )
  }

  /**
   * The status bar is made transparent after a delay of 200 + 100 = 300 ms. The waiting is done by
   * posting to the main looper.
   */
  fun setLayoutFullscreen() {
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    Handler(Looper.getMainLooper()).postDelayed({
      setStatusBarTransparent()
    }, DEFAULT_SPLASHSCREEN_FADEOUT_DURATION + TRANSPARENT_STATUS_EXTRA_WAIT_BUFFER)
  }

  @SuppressLint("RestrictedApi")
  private fun setStatusBarTransparent() {
    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and the translucent flag cleared, for
    // statusBarColor to take effect. The color is a semi-transparent black.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.parseColor("#66000000")
  }

  internal fun addWindowInsetListener() {
    val contentView = findViewById<View>(android.R.id.content) as ViewGroup
    val rootView = contentView.getChildAt(0) as ViewGroup
    // Only bottom padding is applied, so content stays under the status bar but clears the bottom
    // system inset. The insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(rootView) { v: View, insets: WindowInsetsCompat ->
      val bottomInset = insets.systemWindowInsetBottom
      v.setPadding(0, 0, 0, bottomInset)
      insets
    }
  }

  private fun configureBlockView() {
    Log.v(TAG, "configureBlockView")

    if (biometricsEnabled(applicationContext)) {
      // When the timer has elapsed, the lock stays up and authentication starts with a null
      // argument. Otherwise the web view is shown.
      if (biometricTimerElapsed(applicationContext)) {
        blockContentView(true)
        biometricPlugin.authenticate(null)
      } else {
        blockContentView(false)
      }
    } else {
      blockContentView(false)
    }

    // Fullscreen screenshot protection if biometrics enabled
    if (biometricsEnabled(applicationContext)) {
      // Set preference to disable screenshots
      DefaultSharedPreferenceWrapper(this).putBool(
        "PREF_DISABLE_SCREENSHOTS", true
      )
      // This runs on every resume while biometrics are enabled. It stores the screenshot
      // preference and then updates the window's secure flag.
      FendatorSystem.updateSecureFlag(this)
    }
  }

  fun blockContentView(block: Boolean) {
    Log.v(TAG, "blockContentView ($block)")
    // The method does nothing while biometrics are disabled. Calls that pass false in that state
    // leave the current content view unchanged.
    if (biometricsEnabled(this)) {
      appIsBlocked = block
      val view = if (block) clBlock else bridge.webView
      // A view can have only one parent, so it is detached before setContentView. For example,
      // block(false) after a lock moves webView out of its old container and leaves clBlock
      // detached.
      if (view.parent != null) {
        (view.parent as ViewGroup).removeView(view)
      }

      setContentView(view)
    }
  }

  private fun registerCoilImageLoader() {

    // A new loader and HTTP client are built on each resume, and Coil.setImageLoader replaces the
    // previous one. The decoders add animated images and SVG.
    val okHttpClient = OkHttpClient.Builder()
      .addInterceptor(AddCookieRequestInterceptor())
      .build()

    val imageLoader = ImageLoader.Builder(this)
      .components(
        ComponentRegistry.Builder()
          .add(ImageDecoderDecoder.Factory())
          .add(SvgDecoder.Factory())
          .build()
      )
      .memoryCache {
        // maxSizePercent(0.2) lets the memory cache use 20 percent of the memory Coil treats as
        // available to the app.
        MemoryCache.Builder(this)
          .maxSizePercent(MEMORY_CACHE_SIZE_PERCENTAGE)
          .build()
      }
      .okHttpClient(okHttpClient)
      .crossfade(true)
      .build()

    Coil.setImageLoader(imageLoader)
  }

  private companion object {
    const val MEMORY_CACHE_SIZE_PERCENTAGE = 0.2
    /**
     * This value is added to DEFAULT_SPLASHSCREEN_FADEOUT_DURATION to give the 300 ms delay used
     * in setLayoutFullscreen.
     */
    const val TRANSPARENT_STATUS_EXTRA_WAIT_BUFFER = 100L
    const val DEFAULT_SPLASHSCREEN_FADEOUT_DURATION = 200L
  }
}
