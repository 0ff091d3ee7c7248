/*
 * Builds a horizontal bar with an image, a column of title, progress bar and remaining time, and
 * two buttons, and keeps it in step with PodcastViewModel. Button clicks go to the view model as
 * MiniPlayer events. State comes back through two flows that observe() collects: playerState sets
 * visibility, title and image, and playbackState sets the play/pause icon, progress and remaining
 * text. The bar starts hidden and appears only once a collected player state reports a connection,
 * so observe() must be called before anything shows.
 */
package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel.Event
import kotlinx.coroutines.launch

/**
 * The bar over the web view while a podcast is connected: its image and title, the progress with
 * the remaining time, and buttons to play or pause and to close the player.
 */
class MiniPlayerView(
    context: Context,
    private val viewModel: PodcastViewModel
) : LinearLayout(context) {

    private val imageView = ImageView(context)
    private val titleTextView = TextView(context)
    private val remainingTextView = TextView(context)
    /**
     * The horizontal style attribute is passed as defStyleAttr, so the bar draws as a line with
     * max and progress rather than an indefinite spinner.
     */
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val playPauseButton = ImageButton(context)
    private val closeButton = ImageButton(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        setBackgroundColor(BACKGROUND_COL)
        setPadding(PADDING, PADDING, PADDING, PADDING)

        addView(imageView, LayoutParams(IMAGE_SIZE, IMAGE_SIZE))
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(PADDING, 0, PADDING, 0)
            titleTextView.setTextColor(Color.WHITE)
            titleTextView.maxLines = 1
            remainingTextView.setTextColor(Color.LTGRAY)
            listOf(titleTextView, progressBar, remainingTextView).forEach {
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        }
        // Width 0 with weight 1 gives the text column whatever width the image and both buttons
        // leave, so a long title is cut to one line instead of pushing the buttons off.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        playPauseButton.setBackgroundColor(Color.TRANSPARENT)
        playPauseButton.setOnClickListener { viewModel.onEvent(Event.MiniPlayer.TogglePlayPause) }
        addView(playPauseButton)

        closeButton.setImageResource(R.drawable.ic_baseline_close)
        closeButton.setBackgroundColor(Color.TRANSPARENT)
        closeButton.contentDescription = context.getString(R.string.CloseButtonTitle)
        closeButton.setOnClickListener { viewModel.onEvent(Event.MiniPlayer.Close) }
        addView(closeButton)
    }

    /**
     * Shows the view model's state while the owner is started.
     */
    fun observe(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            // repeatOnLifecycle cancels both collectors when the owner drops below STARTED and
            // relaunches them when it is started again, so the view is not updated while stopped.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each flow gets its own child coroutine because collect suspends until its flow
                // completes; collecting both in sequence would hold back the second.
                launch {
                    viewModel.playerState.collect { state ->
                        visibility = if (state.isConnected) View.VISIBLE else View.GONE
                        titleTextView.text = state.title
                        // A null or empty imageUrl hides the image, and the freed space goes to
                        // the weighted text column.
                        imageView.visibility = if (state.imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
                        imageView.load(state.imageUrl)
                    }
                }
                launch {
                    viewModel.playbackState.collect { state ->
                        playPauseButton.setImageResource(
                            if (state.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
                        )
                        playPauseButton.contentDescription = if (state.isPlaying) "Pause" else "Play"
                        progressBar.max = state.progressMax.toInt()
                        progressBar.progress = state.progress.toInt()
                        val (minutes, seconds) = state.remainingTime
                        // With remainingTime ("3", "7") the text reads "-3:07"; seconds are padded
                        // to two digits but minutes are not.
                        remainingTextView.text = "-$minutes:${seconds.padStart(2, '0')}"
                    }
                }
            }
        }
    }

    private companion object {
        const val BACKGROUND_COL = 0xEE202020.toInt()
        const val PADDING = 16
        const val IMAGE_SIZE = 96
    }
}
