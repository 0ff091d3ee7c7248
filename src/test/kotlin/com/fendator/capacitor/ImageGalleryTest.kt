/*
 * Robolectric tests of the FendatorImageGallery open call, which shows a dialog with a ViewPager
 * of images. A MockWebServer serves the same small PNG for every path except /missing.png, which
 * answers 404, and images can also be given as data URLs. The helpers open the gallery with titles
 * "Image 0", "Image 1" and so on, and find dialog views by content description. They treat the
 * images as loaded or failed once every progress bar in the dialog is gone.
 */
package com.fendator.capacitor

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import com.fendator.capacitor.start.descendants
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/missing.png") MockResponse().setResponseCode(404) else MockResponse().setBody(Buffer().write(PNG))
        }
        activity = Device.startApp().get()
        webApp = WebApp(activity.bridge)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun open(vararg urls: String, options: JSONObject = JSONObject()): Pair<JSONObject, Dialog> {
        val images = urls.mapIndexed { index, url -> JSONObject().put("url", url).put("title", "Image $index") }
        // put changes options in place, so the caller's JSONObject gains the images array.
        return webApp.call("FendatorImageGallery", "open", options.put("images", JSONArray(images)))!! to ShadowDialog.getLatestDialog()
    }

    private fun Dialog.views() = window!!.decorView.descendants()

    private fun Dialog.title() = findViewById<TextView>(R.id.image_overlay_tv_image_title)!!.text.toString()

    private fun Dialog.button(description: Int) = views().single { it.contentDescription == activity.getString(description) }

    /**
     * await takes a nullable result, so the Boolean stays null until every bar is gone.
     */
    private fun Dialog.loaded() = webApp.await { views().filterIsInstance<ProgressBar>().all { it.visibility == View.GONE }.takeIf { it } }

    @Test
    fun opensAtTheStartIndexWithTheImageAndTitleAndFollowsThePages() {
        // The first image is a data URL built from the PNG bytes and the second comes from the
        // server; startIndex 1 opens on the server image.
        val (_, dialog) = open("data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP), server.url("/b.png").toString(),
            options = JSONObject().put("startIndex", 1))
        val pager = dialog.views().filterIsInstance<ViewPager>().single()
        assertEquals(1, pager.currentItem)
        assertNotNull(dialog.loaded())
        assertTrue(dialog.views().filterIsInstance<ImageView>().any { it.drawable != null && it.isShown })
        assertEquals("Image 1", dialog.title())

        // Setting the page and then idling the main looper is what updates the title overlay.
        pager.currentItem = 0
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Image 0", dialog.title())
    }

    @Test
    fun anImageThatFailsShowsTheErrorTextAndSavesNothing() {
        // Both a 404 and a data URL with invalid base64 must end in the error text.
        for (url in listOf(server.url("/missing.png").toString(), "data:image/png;base64,not*base64")) {
            val (_, dialog) = open(url, options = JSONObject().put("showDownloadButton", true))
            assertNotNull(dialog.loaded())
            assertTrue(dialog.views().any { it is TextView && it.text == "Failed to load image." && it.isShown })
            val download = dialog.button(R.string.DownloadButtonTitle)
            download.performClick()
            // Clicking download on a failed image disables the button until the attempt ends, so
            // each pass waits for it to be enabled again; the check after the loop shows no insert
            // reached the content resolver.
            assertNotNull(webApp.await { download.takeIf { it.isEnabled } })
        }
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun buttonsShowWhenAskedAndCloseDownloadAndShare() {
        val url = server.url("/photo.png").toString()
        val (_, onlyShare) = open(url, options = JSONObject().put("showShareButton", true))
        assertEquals(View.GONE, onlyShare.button(R.string.DownloadButtonTitle).visibility)
        onlyShare.button(R.string.CloseButtonTitle).performClick()
        assertFalse(onlyShare.isShowing)

        val (_, dialog) = open(url, options = JSONObject().put("showDownloadButton", true).put("showShareButton", true))
        val download = dialog.button(R.string.DownloadButtonTitle)
        download.performClick()
        // The button is disabled while saving and enabled again once the image has been inserted
        // into MediaStore.
        assertFalse(download.isEnabled)
        assertNotNull(webApp.await { download.takeIf { it.isEnabled } })
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.contentResolver).insertStatements.single().uri)

        dialog.button(R.string.ShareButtonTitle).performClick()
        val chooser = webApp.await { shadowOf(activity).nextStartedActivity }!!
        // Share starts a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun aCallWithoutImagesIsRejected() {
        val (result, _) = open()
        assertEquals("Must provide at least one image", result.getJSONObject("error").getString("message"))
    }

    private companion object {
        /** A 1 x 1 PNG. */
        val PNG: ByteArray = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT)
    }
}
