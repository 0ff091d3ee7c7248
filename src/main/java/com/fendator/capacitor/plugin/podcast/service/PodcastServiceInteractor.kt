package com.fendator.capacitor.plugin.podcast.service

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

/**
 * Plays through a MediaController connected to PodcastService, so playback goes on in the service
 * while the app is in the background. Every call runs on the main thread.
 */
class PodcastServiceInteractor(private val context: Context) {

    private var controller: MediaController? = null
    /**
     * Replaced on each startPlaying, so only the latest caller hears events.
     */
    private var onIsPlaying: (Boolean) -> Unit = {}
    private var onDuration: (Long) -> Unit = {}
    private var onDisconnected: () -> Unit = {}

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            onIsPlaying(isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // duration is TIME_UNSET until the item's length is known. Only a known length at
            // READY is reported.
            val duration = controller?.duration ?: C.TIME_UNSET
            if (playbackState == Player.STATE_READY && duration != C.TIME_UNSET) {
                onDuration(duration)
            }
        }
    }

    /**
     * Plays mediaItem, on the connected controller when there is one, so a new podcast replaces
     * the current one without ending the connection.
     */
    fun startPlaying(
        mediaItem: MediaItem,
        onIsPlaying: (Boolean) -> Unit,
        onDuration: (Long) -> Unit,
        onDisconnected: () -> Unit
    ) {
        this.onIsPlaying = onIsPlaying
        this.onDuration = onDuration
        this.onDisconnected = onDisconnected
        // A connected controller plays the new item directly, and setMediaItem replaces the
        // current one.
        controller?.let {
            play(it, mediaItem)
            return
        }
        val token = SessionToken(context, ComponentName(context, PodcastService::class.java))
        val future = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // A stale controller's disconnect must not clear a newer one, but it is still
                    // reported.
                    if (this@PodcastServiceInteractor.controller === controller) {
                        this@PodcastServiceInteractor.controller = null
                    }
                    this@PodcastServiceInteractor.onDisconnected()
                }
            })
            .buildAsync()
        // controller stays null until this runs, so a second startPlaying before then builds a
        // second controller.
        future.addListener({
            // Does not block, because the future is done. It throws if the connection failed.
            val controller = future.get()
            this.controller = controller
            // playerListener reads the controller field, so the field is set before the listener
            // is added.
            controller.addListener(playerListener)
            play(controller, mediaItem)
        }, ContextCompat.getMainExecutor(context))
    }

    private fun play(controller: MediaController, mediaItem: MediaItem) {
        controller.setMediaItem(mediaItem)
        // Without prepare, the player stays idle and play has no effect.
        controller.prepare()
        controller.play()
    }

    fun togglePlayPause() {
        controller?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    /**
     * Stops and lets go of the controller; the end of the connection reaches onDisconnected.
     */
    fun stopPlaying() {
        controller?.let {
            // The field is cleared right after, so the disconnect callback finds nothing to clear
            // and only reports.
            it.stop()
            it.release()
        }
        controller = null
    }

    fun getCurrentPosition(callback: (Long) -> Unit) {
        // Without a controller, the callback is never called, rather than being given zero.
        controller?.let { callback(it.currentPosition) }
    }
}
