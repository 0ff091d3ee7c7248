package com.fendator.capacitor

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {

    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    private lateinit var webApp: WebApp

    @Before
    fun setUp() {
        Device.prepare()
        server.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webApp = WebApp(activity.bridge)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun image(url: String, title: String) =
        JSONObject().put("url", url).put("width", 1).put("height", 1).put("title", title)

    private fun open(vararg images: JSONObject, options: JSONObject = JSONObject()): Dialog {
        val result = webApp.call("FendatorImageGallery", "open", options.put("images", JSONArray(images.toList())))!!
        assertTrue(result.toString(), result.getBoolean("success"))
        return ShadowDialog.getLatestDialog()
    }

    private fun <T : View> Dialog.all(type: Class<T>): List<T> {
        fun walk(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
        return walk(window!!.decorView).filterIsInstance(type)
    }

    private fun Dialog.title() = findViewById<TextView>(R.id.image_overlay_tv_image_title)!!

    private fun Dialog.button(description: Int) =
        all(View::class.java).single { it.contentDescription == activity.getString(description) }

    @Test
    fun opensAtTheStartIndexShowsTheImageAndTitleAndFollowsThePages() {
        server.enqueue(MockResponse().setBody(Buffer().write(PNG)))
        val dialog = open(
            image("data:image/png;base64," + android.util.Base64.encodeToString(PNG, android.util.Base64.NO_WRAP), "First"),
            image(server.url("/second.png").toString(), "Second"),
            options = JSONObject().put("startIndex", 1)
        )
        val pager = dialog.all(ViewPager::class.java).single()
        assertEquals(1, pager.currentItem)
        webApp.await { dialog.all(ProgressBar::class.java).all { it.visibility == View.GONE }.takeIf { it } }
        assertTrue(dialog.all(ImageView::class.java).any { it.drawable != null && it.visibility == View.VISIBLE })
        assertEquals("Second", dialog.title().text.toString())

        pager.currentItem = 0
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("First", dialog.title().text.toString())
    }

    @Test
    fun anImageThatFailsShowsTheErrorText() {
        server.enqueue(MockResponse().setResponseCode(404))
        val dialog = open(image(server.url("/missing.png").toString(), "Missing"))
        val error = webApp.await { dialog.all(TextView::class.java).firstOrNull { it.text == "Failed to load image." && it.visibility == View.VISIBLE } }
        assertNotNull(error)
        assertTrue(dialog.all(ProgressBar::class.java).all { it.visibility == View.GONE })
    }

    @Test
    fun buttonsShowWhenAskedAndCloseDownloadAndShare() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(PNG))
        }
        val url = server.url("/photo.png").toString()
        val onlyShare = open(image(url, "Photo"), options = JSONObject().put("showShareButton", true))
        assertEquals(View.GONE, onlyShare.button(R.string.DownloadButtonTitle).visibility)
        onlyShare.button(R.string.CloseButtonTitle).performClick()
        assertFalse(onlyShare.isShowing)

        val dialog = open(image(url, "Photo"), options = JSONObject().put("showDownloadButton", true).put("showShareButton", true))
        val download = dialog.button(R.string.DownloadButtonTitle)
        download.performClick()
        assertFalse(download.isEnabled)
        assertNotNull(webApp.await { download.takeIf { it.isEnabled } })
        val saved = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)

        dialog.button(R.string.ShareButtonTitle).performClick()
        val chooser = webApp.await { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun aCallWithoutImagesIsRejected() {
        val result = webApp.call("FendatorImageGallery", "open", JSONObject().put("images", JSONArray()))!!
        assertFalse(result.getBoolean("success"))
        assertEquals("Must provide at least one image", result.getJSONObject("error").getString("message"))
    }

    private companion object {
        /** A 1 x 1 PNG. */
        val PNG: ByteArray = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
            android.util.Base64.DEFAULT
        )
    }
}
