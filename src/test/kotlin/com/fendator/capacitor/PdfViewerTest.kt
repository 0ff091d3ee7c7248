package com.fendator.capacitor

import android.widget.ImageView
import android.widget.LinearLayout
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {

    private lateinit var webApp: WebApp

    @Before
    fun setUp() {
        Device.prepare()
        webApp = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    private fun open(options: JSONObject) = webApp.call("FendatorPdfViewer", "open", options)!!

    private fun pages() = (ShadowDialog.getLatestDialog().window!!.decorView as android.view.ViewGroup)
        .let { root -> generateSequence(listOf<android.view.View>(root)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.takeIf { it.isNotEmpty() } }.flatten() }
        .filterIsInstance<LinearLayout>().single { it.orientation == LinearLayout.VERTICAL && it.childCount > 0 && it.getChildAt(0) is ImageView }

    @Test
    fun showsTheDownloadedPagesAndResolves() {
        Device.httpsServer().use { server ->
            server.enqueue(MockResponse().setBody(TWO_PAGE_PDF))
            val result = open(JSONObject().put("url", server.url("/report.pdf").toString()))
            assertTrue(result.toString(), result.getBoolean("success"))
            assertEquals(2, pages().childCount)
        }
    }

    @Test
    fun rejectsWhatThePresenterDoesNotTake() {
        mapOf(
            JSONObject().put("url", " ") to "Must provide a url to open",
            JSONObject().put("url", "http://localhost/a.pdf") to "Cannot handle unsecure (http) urls",
            JSONObject().put("url", "https://localhost/a.txt") to "Must provide a valid pdf link"
        ).forEach { (options, message) ->
            assertEquals(message, open(options).getJSONObject("error").getString("message"))
        }
        Device.httpsServer().use { server ->
            server.enqueue(MockResponse().setBody(TWO_PAGE_PDF))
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

    private companion object {
        val TWO_PAGE_PDF = """%PDF-1.4
1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj
3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >> endobj
4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >> endobj
trailer << /Root 1 0 R >>
%%EOF
"""
    }
}
