package com.fendator.capacitor.start

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.Bridge
import java.time.Duration
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web app's part, which is not ours: it calls plugins with the message that Capacitor's
 * native-bridge.js posts, and reads what the bridge sends back to JavaScript.
 */
class WebApp(private val bridge: Bridge) {

    private var nextCallbackId = 0

    /** Posts a plugin call and returns its callback id. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        // Ids start at 1 and count up per WebApp. Replies are matched to calls by this id.
        val callbackId = (++nextCallbackId).toString()
        val message = JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
        // Posts straight to the interface the bridge registers as androidBridge, which
        // native-bridge.js would call.
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        return callbackId
    }

    /**
     * Calls a plugin and waits for its result as the bridge returns it, or null after ten seconds.
     */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject? {
        val callbackId = send(pluginId, methodName, options)
        return await { messages(callbackId).firstOrNull() }
    }

    /**
     * What the bridge has sent for a callback so far: a call's result, or each event for a listener.
     */
    fun messages(callbackId: String): List<JSONObject> =
        fromNative().filter { it.optString("callbackId") == callbackId }

    /**
     * Runs the main looper and moves the clock on, as fast as the plugins' own threads work, until
     * found is not null.
     */
    fun <T> await(timeoutMs: Long = 10_000, found: () -> T?): T? {
        // The deadline is wall-clock time, not the looper's clock.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            step()
            // found is first tried after one step.
            found()?.let { return it }
        }
        return null
    }

    /** Lets millis pass on the main looper's clock. */
    fun pass(millis: Long) = repeat((millis / POLL_MILLIS).toInt()) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(POLL_MILLIS))
        // The real sleep gives plugins' background threads time to run while the looper clock
        // advances.
        Thread.sleep(POLL_MILLIS)
    }

    companion object {
        private const val POLL_MILLIS = 10L
        private const val FROM_NATIVE = "window.Capacitor.fromNative("

        /**
         * Reparses every recorded script on each call. Scripts without the fromNative prefix are
         * skipped.
         */
        fun fromNative(): List<JSONObject> = RecordingWebView.scripts
            .filter { it.startsWith(FROM_NATIVE) }
            .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
    }
}

/**
 * Robolectric's web view, keeping every script that native code runs in it.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Calls super first, so Robolectric's own handling of the script is kept.
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    companion object {
        /**
         * Static and never cleared, so it collects scripts from every web view for the whole
         * process.
         */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
