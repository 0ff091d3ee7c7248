/*
 * Shows one gallery image in a frame, with a small spinner and an error message stacked over it,
 * and loads the image through Coil. buildViewHolder creates the frame and its child views and
 * wires them into a holder. Each bind resets the three views to the loading state and starts an
 * asynchronous load. On success only the spinner is hidden; on failure the image is replaced by
 * the error text. Data URLs are Base64-decoded here and handed to Coil as bytes instead of the URL
 * string.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.graphics.Color
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

class GalleryViewHolder(
    parentView: View,
    private val imageView: ImageView,
    private val progressBar: ProgressBar,
    private val errorTextView: TextView
) : DefaultViewHolder<GalleryItem>(parentView) {

    private var currentItem: GalleryItem? = null
    private var isActive = false

    /**
     * Visibility is reset on every call, so a holder that showed the error text for an earlier
     * item shows the spinner and image again for the new one.
     */
    override fun bind(position: Int, image: GalleryItem) {
        currentItem = image
        imageView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        errorTextView.visibility = View.INVISIBLE

        loadImage(
            image.url,
            onSuccess = {
                progressBar.visibility = View.GONE
            },
            onError = {
                progressBar.visibility = View.GONE
                imageView.visibility = View.GONE
                errorTextView.visibility = View.VISIBLE
            }
        )
    }

    private fun loadImage(
        url: String,
        onSuccess: () -> Unit = {},
        onError: () -> Unit = {}
    ) {
        val context = imageView.context
        // Stays null for ordinary URLs, so the request further down falls back to the url string.
        var data: ByteArray? = null

        // Inline data URLs are decoded and handed to Coil as raw bytes
        if (url.lowercase().startsWith("data:")) {
            // Everything after the first comma is treated as the Base64 payload; with no comma,
            // indexOf gives -1 and the whole URL is decoded. A payload that does not decode shows
            // the error text.
            val base64String = url.substring(url.indexOf(',') + 1, url.length)
            data = try {
                Base64.decode(base64String, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                // Returning here means no Coil request is enqueued for a payload that fails to
                // decode.
                return onError()
            }
        }

        // The request and result passed to the listener are ignored; only the matching callback
        // runs.
        val imageRequest = ImageRequest.Builder(context)
            .data(data ?: url)
            .target(imageView)
            .crossfade(true)
            .listener(
                onError = { _, _ -> onError() },
                onSuccess = { _, _ -> onSuccess() }
            )
            .build()

        // The load is asynchronous: bind returns before either callback runs.
        Coil.imageLoader(context).enqueue(imageRequest)
    }

    override fun setIsVisible(isVisible: Boolean) {
        // This only records the new state; no view is changed.
        if (isVisible == isActive) return
        isActive = isVisible
    }

    companion object {
        fun buildViewHolder(imageView: ImageView): GalleryViewHolder {
            val container = FrameLayout(imageView.context)
            val progressBar = ProgressBar(
                imageView.context,
                null,
                android.R.attr.progressBarStyleSmall
            ).apply { isIndeterminate = true }
            val errorTextView = TextView(imageView.context).apply {
                text = "Failed to load image."
                textSize = 20f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }
            // FrameLayout draws children in the order they are added, so the spinner and error
            // text sit above the image.
            container.addView(imageView)
            container.addView(progressBar)
            container.addView(errorTextView)

            // These sizes and margins are raw pixels, not density-independent units.
            val progressBarParams =
                FrameLayout.LayoutParams(80, 80).apply {
                    setMargins(40, 40, 40, 40)
                    gravity = Gravity.CENTER
                }
            progressBar.layoutParams = progressBarParams

            // The error text fills the frame, and its own gravity centres the message inside it.
            val errorTextViewParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            ).also { it.setMargins(40, 40, 40, 40) }
            errorTextView.layoutParams = errorTextViewParams

            return GalleryViewHolder(
                parentView = container,
                imageView = imageView,
                progressBar = progressBar,
                errorTextView = errorTextView
            )
        }
    }
}
