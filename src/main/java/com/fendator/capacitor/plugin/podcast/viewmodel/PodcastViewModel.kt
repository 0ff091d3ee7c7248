/*
 * Turns plugin and mini-player events into calls on the podcast service interactor and publishes
 * what it learns through two state flows. A new podcast is recorded and shown as connected, and
 * playback starts with callbacks that feed play state and duration back into the flows. After
 * that, a coroutine polls the playback position every period and rewrites the progress texts. A
 * disconnect callback clears the current podcast, stops polling and marks the player as
 * disconnected and paused.
 */
package com.fendator.capacitor.plugin.podcast.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fendator.capacitor.plugin.podcast.Podcast
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PodcastViewModel(
    private val podcastServiceInteractor: PodcastServiceInteractor
) : ViewModel() {

    /**
     * Plugin events come from the plugin side and MiniPlayer events from the mini player;
     * Plugin.TogglePlayPause is forwarded to the MiniPlayer handling.
     */
    interface Event {
        interface Plugin : Event {
            data object TogglePlayPause : Plugin
            data class SetPodcast(val podcast: Podcast) : Plugin
        }

        interface MiniPlayer : Event {
            data object TogglePlayPause : MiniPlayer
            data object Close : MiniPlayer
        }
    }

    data class PlayerState(
        val isConnected: Boolean = false,
        val title: String = "",
        val audioUrl: String = "",
        val imageUrl: String? = null
    )

    /**
     * progress and progressMax are in milliseconds, and remainingTime holds minutes and seconds as
     * unpadded strings.
     */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val progress: Long = 0L,
        val progressMax: Long = 0L,
        val minutesText: String = "",
        val remainingTime: Pair<String, String> = "0" to "0"
    )

    fun onEvent(event: Event) {
        when (event) {
            is Event.MiniPlayer.TogglePlayPause -> podcastServiceInteractor.togglePlayPause()
            is Event.MiniPlayer.Close -> podcastServiceInteractor.stopPlaying()
            is Event.Plugin.TogglePlayPause -> onEvent(Event.MiniPlayer.TogglePlayPause)
            is Event.Plugin.SetPodcast -> {
                // Podcasts are matched by audioUrl, so sending the one already loaded toggles
                // play/pause instead of restarting it; with nothing loaded (null) the new podcast
                // always starts.
                if (currentPlayingPodcast?.audioUrl == event.podcast.audioUrl) {
                    onEvent(Event.MiniPlayer.TogglePlayPause)
                } else {
                    currentPlayingPodcast = event.podcast
                    // isConnected is set before the service reports anything, so the player shows
                    // as soon as a podcast is chosen.
                    _playerState.update { it.copy(isConnected = true, title = event.podcast.title, audioUrl = event.podcast.audioUrl, imageUrl = event.podcast.imageUrl) }
                    podcastServiceInteractor.startPlaying(
                        mediaItem = event.podcast.toMediaItem(),
                        onIsPlaying = {
                            _playbackState.update { currentState -> currentState.copy(isPlaying = it) }
                        },
                        onDuration = {
                            _playbackState.update { currentState -> currentState.copy(progressMax = it) }
                        },
                        onDisconnected = {
                            currentPlayingPodcast = null
                            progressUpdateCoroutine?.cancel()
                            _playerState.update { currentState -> currentState.copy(isConnected = false) }
                            _playbackState.update { currentState ->
                                currentState.copy(isPlaying = false)
                            }
                        }
                    )
                    // Polling starts only after startPlaying is called, and any previous loop is
                    // replaced.
                    startUpdatingProgressForNewPlayback()
                }
            }
        }
    }

    private val _playerState =
        MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    private val _playbackState =
        MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Stays null until a podcast is set and becomes null again on disconnect.
     */
    private var currentPlayingPodcast: Podcast? = null

    private var progressUpdateCoroutine: Job? = null

    private fun startUpdatingProgressForNewPlayback() {
        // Cancelling first keeps at most one polling loop running.
        progressUpdateCoroutine?.cancel()
        progressUpdateCoroutine = viewModelScope.launch {
            // Ends only by cancellation: a new playback, onDisconnected, or the clearing of
            // viewModelScope.
            while (true) {
                emitNewProgress()
                delay(PROGRESS_UPDATE_PERIOD_MILLIS)
            }
        }
    }

    /**
     * The old progress and duration are read before the asynchronous callback, and nothing is
     * emitted when the position is unchanged. Example: position 125000 and progressMax 300000 give
     * minutesText "02:05" and remainingTime "2" to "55".
     */
    private fun emitNewProgress() {
        val currentState = _playbackState.value
        val currentProgress = currentState.progress
        val progressMax = currentState.progressMax
        podcastServiceInteractor.getCurrentPosition { position: Long ->
            if (position != currentProgress) {
                // remaining playback time as minutes and seconds
                val remainingMillis = progressMax - position
                _playbackState.update {
                    it.copy(
                        progress = position,
                        minutesText = PROGRESS_MINUTES_FORMAT.format(position / 60000, position / 1000 % 60),
                        remainingTime = (remainingMillis / 60000).toString() to (remainingMillis / 1000 % 60).toString()
                    )
                }
            }
        }
    }

    companion object {
        const val PROGRESS_UPDATE_PERIOD_MILLIS = 100L
        /**
         * Pads minutes and seconds to two digits, and minutes above 99 simply widen.
         */
        const val PROGRESS_MINUTES_FORMAT = "%02d:%02d"
    }
}
