/*
 * Lets the web app play podcasts. load builds one view model over a service interactor and pins a
 * mini player to the bottom of the window. The plugin methods pass play and toggle events to that
 * view model on the main thread.
 */
package com.fendator.capacitor.plugin.podcast

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel.Event
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPodcast")
class FendatorPodcast : Plugin() {

    /**
     * Set in load, which Capacitor runs before any plugin method.
     */
    private lateinit var viewModel: PodcastViewModel

    override fun load() {
        // The application context keeps the interactor from holding on to the activity.
        viewModel = PodcastViewModel(PodcastServiceInteractor(context.applicationContext))
        // The mini player sits on the window's decor view, so it stays when MainActivity swaps
        // its content view.
        val miniPlayer = MiniPlayerView(activity, viewModel)
        (activity.window.decorView as ViewGroup).addView(
            miniPlayer,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        )
        miniPlayer.observe(activity)
    }

    /**
     * Plays {audioUrl, imageUrl, title, subtitle}; the podcast that is playing already toggles
     * between play and pause instead.
     */
    @PluginMethod
    fun play(call: PluginCall) {
        val audioUrl = call.getString("audioUrl")
        // An empty URL is rejected as well as a missing one.
        if (audioUrl.isNullOrEmpty()) {
            call.reject("Must provide an audioUrl")
            return
        }
        // A missing image, title or subtitle becomes an empty string.
        val podcast = Podcast(
            audioUrl,
            call.getString("imageUrl", "")!!,
            call.getString("title", "")!!,
            call.getString("subtitle", "")!!
        )
        // Events go to the main thread, where the service interactor expects its calls.
        activity.runOnUiThread { viewModel.onEvent(Event.Plugin.SetPodcast(podcast)) }
        // Resolves straight away, before playback starts or fails.
        call.resolve()
    }

    @PluginMethod
    fun togglePlayPause(call: PluginCall) {
        activity.runOnUiThread { viewModel.onEvent(Event.Plugin.TogglePlayPause) }
        call.resolve()
    }
}
