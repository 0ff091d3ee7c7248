/*
 * Runs a Media3 MediaSessionService that owns one ExoPlayer wrapped in one MediaSession. onCreate
 * builds the player from an HTTP data source that sends fixed request headers and from a
 * restricted set of container extractors, and connecting controllers receive that session through
 * onGetSession. Tapping the session's notification launches the app through the session activity
 * intent. When the task is removed or the service is destroyed, stopSession releases the player
 * and the session and clears the field, so onGetSession returns null afterwards and a second stop
 * does nothing.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.flac.FlacExtractor
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ogg.OggExtractor
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor

@OptIn(UnstableApi::class)
class PodcastService : MediaSessionService() {

    companion object {
        /**
         * Requests the whole resource, from byte 0 to the end.
         */
        private val RANGE_HEADER = "range" to "bytes=0-"
    }

    private var mediaSession: MediaSession? = null

    /**
     * Built on first access, which happens in onCreate. It falls back to an explicit MainActivity
     * intent when the package manager returns no launch intent. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent that uses request code 0.
     */
    private val launchActivityPendingIntent: PendingIntent by lazy {
        val intent =
            packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(this, MainActivity::class.java)

        PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return this.mediaSession
    }

    override fun onCreate() {
        super.onCreate()

        val notificationProvider = DefaultMediaNotificationProvider.Builder(this).build()

        setMediaNotificationProvider(notificationProvider)


        // We create our custom DataSourceFactory to add the authentication headers to all Media
        // items.
        val dataSourceFactory = DataSource.Factory {
            // The lambda builds a new factory each time a data source is needed, so the header
            // properties are read again on every call.
            val factory = DefaultHttpDataSource.Factory()
            factory.setDefaultRequestProperties(
                mapOf(
                    AddCookieRequestInterceptor.cookieHeader,
                    AddCookieRequestInterceptor.fendatorAppHeader,
                    RANGE_HEADER
                )
            )
            factory.createDataSource()
        }

        // Each call hands out new extractor instances.
        val extractorsFactory = ExtractorsFactory {
            // Only these four container formats are probed; a stream in any other format finds no
            // matching extractor.
            arrayOf<Extractor>(
                Mp3Extractor(),
                Mp4Extractor(),
                FlacExtractor(),
                OggExtractor()
            )
        }

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)

        val player = ExoPlayer.Builder(this, mediaSourceFactory).build()

        this.mediaSession =
            MediaSession.Builder(this, player)
                .setSessionActivity(this.launchActivityPendingIntent)
                .build()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The session is released before stopSelf, so no controller keeps using a player that is
        // going away.
        this.stopSession()
        this.stopSelf()

        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        this.stopSession()
        super.onDestroy()
    }

    private fun stopSession() {
        this.mediaSession?.let {
            // Releasing the session does not release its player, so the player is released here
            // explicitly.
            it.player.release()
            it.release()
            // Clearing the field makes the later call from onDestroy, after onTaskRemoved, do
            // nothing.
            this.mediaSession = null
        }
    }
}
