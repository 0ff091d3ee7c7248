/*
 * Robolectric tests of the FendatorPdfViewer open call against a local HTTPS server from Device. A
 * downloaded two-page PDF shows one ImageView per page, bad input is rejected with its own
 * message, and a failed download rejects while the viewer dialog stays open.
 */
package com.fendator.capacitor

import android.widget.ImageView
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import com.fendator.capacitor.start.descendants
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {

    private lateinit var webApp: WebApp

    @Before
    fun setUp() {
        webApp = WebApp(Device.startApp().get().bridge)
    }

    private fun open(options: JSONObject) = webApp.call("FendatorPdfViewer", "open", options)!!

    /**
     * Counts views whose class is exactly ImageView, so subclasses such as ImageButton in the
     * dialog are not counted as pages.
     */
    private fun pages() = ShadowDialog.getLatestDialog().window!!.decorView.descendants().count { it.javaClass == ImageView::class.java }

    @Test
    fun showsTheDownloadedPagesAndResolves() {
        Device.httpsServer().use { server ->
            server.enqueue(MockResponse().setBody(TWO_PAGE_PDF))
            val result = open(JSONObject().put("url", server.url("/report.pdf").toString()))
            assertTrue(result.toString(), result.getBoolean("success"))
            assertEquals(2, pages())
        }
    }

    @Test
    fun rejectsWhatThePresenterDoesNotTake() {
        // A blank url, an http url and an https url not ending in .pdf each give their own
        // message.
        mapOf(
            JSONObject().put("url", " ") to "Must provide a url to open",
            JSONObject().put("url", "http://localhost/a.pdf") to "Cannot handle unsecure (http) urls",
            JSONObject().put("url", "https://localhost/a.txt") to "Must provide a valid pdf link"
        ).forEach { (options, message) ->
            assertEquals(message, open(options).getJSONObject("error").getString("message"))
        }
        Device.httpsServer().use { server ->
            server.enqueue(MockResponse().setBody(TWO_PAGE_PDF))
            // A URL without a .pdf ending is accepted when mimeType says application/pdf.
            val url = server.url("/download?id=7").toString()
            assertTrue(open(JSONObject().put("url", url).put("mimeType", "application/pdf")).getBoolean("success"))
        }
    }

    @Test
    fun aFailedDownloadRejectsAndLeavesTheViewerOpen() {
        Device.httpsServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(404))
            val result = open(JSONObject().put("url", server.url("/missing.pdf").toString()))
            assertFalse(result.getBoolean("success"))
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    /**
     * The PDF is read from the example folder relative to the test's working directory.
     */
    private companion object {
        /** The example's two-page PDF. */
        val TWO_PAGE_PDF = java.io.File("example/sample.pdf").readText()
    }
}
