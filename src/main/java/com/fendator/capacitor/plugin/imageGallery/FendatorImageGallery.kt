/*
 * Opens a full-screen image viewer for the web app. The images and options are read on the call's
 * thread. Then, on the main thread, an overlay view model is made, fed the button settings, and
 * wired to the viewer's page changes and to closing it, and the viewer is shown.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.widget.ImageView
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayViewModel
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.stfalcon.imageviewer.ImageViewer
import org.json.JSONObject

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {

    /**
     * Opens a full-screen viewer for {images: [{url, width, height, title}], startIndex,
     * showDownloadButton, showShareButton}.
     */
    @PluginMethod
    fun open(call: PluginCall) {
        val items = call.getArray("images")?.toList<JSONObject>()?.map { GalleryItem(it) }.orEmpty()
        // This check also keeps coerceIn below from getting the empty range 0..-1, which throws.
        if (items.isEmpty()) {
            call.reject("Must provide at least one image")
            return
        }
        // An out-of-range index is clamped: with 3 images, 7 becomes 2 and -1 becomes 0.
        val startIndex = call.getInt("startIndex", 0)!!.coerceIn(items.indices)
        val showDownloadButton = call.getBoolean("showDownloadButton", false)!!
        val showShareButton = call.getBoolean("showShareButton", false)!!

        activity.runOnUiThread {
            // It is lateinit because the close lambda refers to the viewer before it exists; that
            // lambda only runs on back, after the assignment.
            lateinit var viewer: ImageViewer<GalleryItem>
            val viewModel = ImageOverlayViewModel(activity, items) { viewer.dismiss() }
            viewModel.onEvent(ImageOverlayEvent.SetShowDownloadButton(showDownloadButton))
            viewModel.onEvent(ImageOverlayEvent.SetShowShareButton(showShareButton))
            viewer = ImageViewer(activity, items) {
                GalleryViewHolder.buildViewHolder(ImageView(activity))
            }.apply {
                startPosition = startIndex
                overlayView = ImageOverlayView(activity, viewModel = viewModel)
                // The view model learns the current page only through this, so download and share
                // act on the image on screen.
                onPageChange = viewModel::onPageSelected
            }
            viewer.show()
            // Resolves once the viewer is up, not when it is closed.
            call.resolve()
        }
    }
}
