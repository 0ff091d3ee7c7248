/*
 * Robolectric tests of the FendatorPodcast plugin and the MiniPlayerView it adds to the window's
 * decor view. Every request to the MockWebServer is answered with the same example MP3, which
 * Device's decoder turns into silence so that playback advances. The helpers reach into the mini
 * player by child position: 1 is the text column with title, progress bar and remaining time, 2 is
 * the play/pause button and 3 is the close button. Device.release() in tearDown ends the podcast
 * service before the server stops.
 */
package com.fendator.capacitor

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.fendator.capacitor.start.Device
import com.fendator.capacitor.start.WebApp
import okhttp3.mockwebserver.*
import java.io.File
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PodcastPlayerTest {

    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    private lateinit var webApp: WebApp

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(File("example/episode.mp3").readBytes()))
        }
        activity = Device.startApp().get()
        webApp = WebApp(activity.bridge)
    }

    @After
    fun tearDown() {
        Device.release()
        server.shutdown()
    }

    private fun miniPlayer() = (activity.window.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).map(decor::getChildAt).filterIsInstance<MiniPlayerView>().single()
    }

    /**
     * Indexes 0 and 2 of the text column are the title and remaining-time texts, and index 1 is
     * the progress bar.
     */
    private fun texts() = (miniPlayer().getChildAt(1) as ViewGroup).let { listOf(it.getChildAt(0), it.getChildAt(2)).map { v -> (v as TextView).text.toString() } }

    private fun play(url: String) = webApp.call(
        "FendatorPodcast", "play",
        JSONObject().put("audioUrl", url).put("title", "Episode 1.mp3").put("subtitle", "Show")
    )!!

    /**
     * Read from the button's content description, which is "Pause" while playing.
     */
    private fun isPlaying() = miniPlayer().getChildAt(2).contentDescription == "Pause"

    @Test
    fun playingShowsTheMiniPlayerAndMovesTheProgress() {
        assertTrue(play(server.url("/episode1.mp3").toString()).getBoolean("success"))
        assertNotNull(webApp.await { isPlaying().takeIf { it } })
        assertEquals(View.VISIBLE, miniPlayer().visibility)
        // The title given as "Episode 1.mp3" is shown without its extension.
        assertEquals("Episode 1", texts()[0])
        val bar = (miniPlayer().getChildAt(1) as ViewGroup).getChildAt(1) as ProgressBar
        assertNotNull(webApp.await { bar.takeIf { it.progress > 0 } })
        // Progress and max are read as milliseconds: max 200000 and progress 5000 leave 195 s,
        // shown as -3:15.
        val left = (bar.max - bar.progress) / 1000
        assertEquals("-${left / 60}:${"%02d".format(left % 60)}", texts()[1])
    }

    private fun awaitPlaying(playing: Boolean) = assertNotNull(webApp.await { (isPlaying() == playing).takeIf { it } })

    @Test
    fun togglePausesAndResumesAndTheSamePodcastTogglesInsteadOfRestarting() {
        val url = server.url("/episode1.mp3").toString()
        play(url)
        awaitPlaying(true)
        webApp.call("FendatorPodcast", "togglePlayPause")
        awaitPlaying(false)
        miniPlayer().getChildAt(2).performClick()
        awaitPlaying(true)
        play(url)
        awaitPlaying(false)
        // Playing the same URL again toggles to pause, and the server saw only one request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun closeStopsAndHidesThePlayerAndANewPodcastStartsAfterIt() {
        play(server.url("/episode1.mp3").toString())
        awaitPlaying(true)
        (miniPlayer().getChildAt(3) as ImageButton).performClick()
        assertNotNull(webApp.await { (miniPlayer().visibility == View.GONE).takeIf { it } })
        assertFalse(isPlaying())

        play(server.url("/episode2.mp3").toString())
        awaitPlaying(true)
        play(server.url("/episode3.mp3").toString())
        // Waits a second after a third podcast is requested right behind the second, which must
        // leave playback running and the bar shown.
        webApp.pass(1_000)
        assertTrue(isPlaying())
        assertEquals(View.VISIBLE, miniPlayer().visibility)
    }

    @Test
    fun aCallWithoutAudioUrlIsRejected() {
        val result = webApp.call("FendatorPodcast", "play", JSONObject().put("title", "No audio"))!!
        assertFalse(result.getBoolean("success"))
        assertEquals("Must provide an audioUrl", result.getJSONObject("error").getString("message"))
    }
}

