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

    fun startPlaying(
        mediaItem: MediaItem,
        onIsPlaying: (Boolean) -> Unit,
        onDuration: (Long) -> Unit,
        onDisconnected: () -> Unit
    ) {
        stopPlaying()
        val token = SessionToken(context, ComponentName(context, PodcastService::class.java))
        val future = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    onDisconnected()
                }
            })
            .buildAsync()
        future.addListener({
            val controller = future.get()
            this.controller = controller
            controller.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    onIsPlaying(isPlaying)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY && controller.duration != C.TIME_UNSET) {
                        onDuration(controller.duration)
                    }
                }
            })
            controller.setMediaItem(mediaItem)
            controller.prepare()
            controller.play()
        }, ContextCompat.getMainExecutor(context))
    }

    fun togglePlayPause() {
        controller?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun stopPlaying() {
        controller?.let {
            it.stop()
            it.release()
        }
        controller = null
    }

    fun getCurrentPosition(callback: (Long) -> Unit) {
        controller?.let { callback(it.currentPosition) }
    }
}
