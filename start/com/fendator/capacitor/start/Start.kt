/*
 * Runs a line-based script against the app under Robolectric. main hands the script and its folder
 * to the test through system properties, because JUnitCore builds StartSession itself.
 * StartSession starts the app and serves that folder on a local server. It then runs each line as
 * a lifecycle, UI or plugin command, lets 100 ms pass, and prints every message the bridge has
 * sent to JavaScript since the last line.
 */
package com.fendator.capacitor.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fendator.capacitor.MainActivity
import java.io.File
import kotlin.system.exitProcess
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The start: runs the app under Robolectric, the Android host here, and plays the web app's part
 * from the script in the file named by the first argument, or from standard input.
 */
fun main(args: Array<String>) {
    // An empty first argument counts as none, so the script comes from standard input.
    val script = args.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { File(it).readText() }
        ?: System.`in`.bufferedReader().readText()
    System.setProperty(StartSession.SCRIPT, script)
    // The folder holding the script file, for example "demo" for "demo/run.txt". When the script
    // comes from standard input, the current directory is used.
    System.setProperty(StartSession.ROOT, args.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { File(it).absoluteFile.parent } ?: ".")
    val result = JUnitCore().run(StartSession::class.java)
    // Any failure is printed as its stack trace, and the exit code is 1.
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Lists views in pre-order: the view itself first, then each child's subtree in child index order.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {

    @Test
    fun run() {
        val controller = Device.startApp()
        val activity = controller.get()
        val webApp = WebApp(activity.bridge)
        // Lines are trimmed. Blank lines and lines starting with "#" are dropped.
        val lines = System.getProperty(SCRIPT).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val root = System.getProperty(ROOT)
        Device.httpsServer().apply {
            dispatcher = object : Dispatcher() {
                // Maps the request path onto a file under root, so "/img/a.png" gives
                // root/img/a.png. Directories and missing files get a 404.
                override fun dispatch(request: RecordedRequest) =
                    File(root, request.requestUrl!!.encodedPath).takeIf { it.isFile }
                        ?.let { MockResponse().setBody(Buffer().write(it.readBytes())) }
                        ?: MockResponse().setResponseCode(404)
            }
            start(PORT)
        }
        println("serving $root at https://localhost:$PORT/")
        // A script with no commands only prints the registered plugin ids and the loaded URL, then
        // saves a screenshot.
        if (lines.isEmpty()) {
            val plugins = ReflectionHelpers.getField<Map<String, *>>(activity.bridge, "plugins")
            println("plugins: " + plugins.keys.sorted().joinToString())
            println("url: " + org.robolectric.Shadows.shadowOf(activity.bridge.webView).lastLoadedUrl)
            screenshot(activity, "target/screenshot.png")
        }
        // Counts the bridge messages already echoed, so each step prints only new ones.
        var printed = 0
        for (line in lines) {
            println("> $line")
            // Text up to the first space. The argument is the rest, or "" when there is no space.
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when {
                // Lifecycle calls are chained in the order Android runs them.
                command == "pause" -> controller.pause().stop()
                command == "resume" -> controller.restart().start().resume()
                command == "intent" -> controller.newIntent(Intent().apply {
                    // Every extra is stored as a string, so {"n":1} gives extra "n" = "1".
                    JSONObject(argument).let { extras -> extras.keys().forEach { putExtra(it, extras.get(it).toString()) } }
                })
                // The argument is in milliseconds and must parse as a Long. pass advances in whole
                // 10 ms steps, rounding down.
                command == "wait" -> webApp.pass(argument.toLong())
                command == "screenshot" -> screenshot(activity, argument)
                // Clicks the first shown view whose content description or TextView text equals
                // the argument. If none matches, first throws and the session fails.
                command == "tap" -> topWindow(activity).descendants().first { it.isShown && (it.contentDescription == argument || (it as? TextView)?.text == argument) }.performClick()
                // "match" authenticates. Any other argument fails once.
                command == "biometric" -> when (argument) {
                    "match" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                    else -> ShadowBiometricPrompt.failCurrentSessionOnce()
                }
                '.' in command -> {
                    // "Plugin.method" becomes a plugin call. An empty argument sends "{}".
                    val callbackId = webApp.send(command.substringBefore('.'), command.substringAfter('.'), JSONObject(argument.ifEmpty { "{}" }))
                    // Waits up to ten seconds for the call's first reply; a timeout is not an
                    // error. Listener registrations are not awaited, because their events arrive
                    // later.
                    if (!command.endsWith(".addListener")) webApp.await { webApp.messages(callbackId).firstOrNull() }
                }
                else -> println("unknown command: $command")
            }
            webApp.pass(STEP_MILLIS)
            // The recorded list only grows, so dropping the echoed count leaves the new messages.
            WebApp.fromNative().drop(printed).forEach { println("< $it") }
            printed = WebApp.fromNative().size
        }
    }

    /**
     * The window on top: the latest dialog's when one is showing.
     */
    private fun topWindow(activity: MainActivity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun screenshot(activity: MainActivity, path: String) {
        val view = topWindow(activity)
        // The size is raised to at least 1, because createBitmap rejects zero width or height, for
        // example for a view that has not been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $path")
    }

    companion object {
        /**
         * These property keys carry data from main to the test class, which JUnit builds without
         * arguments.
         */
        const val SCRIPT = "start.script"
        private const val STEP_MILLIS = 100L
        const val ROOT = "start.root"

        /** The local HTTPS server that stands for the internet serves the script's folder here. */
        private const val PORT = 8443
    }
}
