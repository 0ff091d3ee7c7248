/*
 * Keeps the overlay's title and button visibility in one StateFlow and the download-in-progress
 * flag in a second flow. observeEvents merges the two and writes them onto the overlay views while
 * its owner is started. Page changes set the current index and title. Download and share load that
 * image's bytes off the main thread, from a data URL or by downloading, then save them to the
 * pictures collection or hand them to a share chooser.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.R
import com.fendator.capacitor.api.FileDownloader
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds what the overlay shows over the gallery and acts on its buttons for the image on screen.
 */
class ImageOverlayViewModel(
    private val context: Context,
    private val items: List<GalleryItem>,
    private val onClose: () -> Unit
) : ViewModel() {

    /**
     * Changed only in onEvent, through update, so each copy starts from the latest state.
     */
    private val _state = MutableStateFlow(ImageOverlayState())
    val state: StateFlow<ImageOverlayState> = _state.asStateFlow()

    /**
     * The download button stays disabled from its press until DownloadFinished.
     */
    private val isDownloading = MutableStateFlow(false)

    /**
     * Starts at 0 and moves only through onPageSelected.
     */
    private var currentPosition = 0

    /**
     * position must be a valid index into items, or this throws.
     */
    fun onPageSelected(position: Int) {
        currentPosition = position
        onEvent(ImageOverlayEvent.SetTitle(items[position].title))
    }

    fun onEvent(event: ImageOverlayEvent) {
        when (event) {
            is ImageOverlayEvent.BackButtonPressed -> onClose()
            is ImageOverlayEvent.DownloadButtonPressed -> download()
            is ImageOverlayEvent.ShareButtonPressed -> share()
            is ImageOverlayEvent.DownloadFinished -> isDownloading.value = false
            is ImageOverlayEvent.SetTitle -> _state.update {
                // An empty title hides the title view instead of showing a blank line.
                it.copy(titleText = event.title, showTitle = event.title.isNotEmpty())
            }
            is ImageOverlayEvent.SetShowDownloadButton -> _state.update {
                it.copy(showDownloadButton = event.isEnabled)
            }
            is ImageOverlayEvent.SetShowShareButton -> _state.update {
                it.copy(showShareButton = event.isEnabled)
            }
        }
    }

    /**
     * Shows the state on the view while the owner is started.
     */
    suspend fun observeEvents(owner: LifecycleOwner, view: ImageOverlayView) {
        // Suspends until the owner is destroyed, cancelling the collection on each stop and
        // starting it again on each start.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Combining the flows means a change in either one repaints all three views, so ending
            // a download re-enables the button without touching the state.
            state.combine(isDownloading) { state, downloading -> state to downloading }.collect { (state, downloading) ->
                view.findViewById<TextView>(R.id.image_overlay_tv_image_title)?.apply {
                    text = state.titleText
                    visibility = visibleIf(state.showTitle)
                }
                // Buttons are looked up by content description, and a button that is not found is
                // skipped.
                view.button(R.string.DownloadButtonTitle)?.apply {
                    visibility = visibleIf(state.showDownloadButton)
                    isEnabled = !downloading
                }
                view.button(R.string.ShareButtonTitle)?.visibility = visibleIf(state.showShareButton)
            }
        }
    }

    private fun download() {
        // The flag is set before the launch, so a second press during a running download is
        // ignored.
        if (isDownloading.value) return
        isDownloading.value = true
        // The item is read now, so turning the page while loading still saves the image that was
        // on screen.
        val item = items[currentPosition]
        viewModelScope.launch {
            // FileDownloader blocks the thread it runs on, hence the IO dispatcher.
            withContext(Dispatchers.IO) {
                loadImage(item)?.let { saveToPictures(item, it) }
            }
            // Sent on success and failure alike; a failed download or save gives no other sign.
            onEvent(ImageOverlayEvent.DownloadFinished)
        }
    }

    private fun share() {
        val item = items[currentPosition]
        viewModelScope.launch {
            // Each share overwrites the same cache file, so only one shared image is kept; when
            // nothing loads, no chooser opens.
            val file = withContext(Dispatchers.IO) {
                loadImage(item)?.let { bytes ->
                    File(context.cacheDir, SHARED_IMAGE_NAME).apply { writeBytes(bytes) }
                }
            } ?: return@launch
            // getUriForFile throws unless a FileProvider with this authority is declared with a
            // path that covers the cache directory.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND)
                .setType(IMAGE_MIME_TYPE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, item.title))
        }
    }

    /**
     * The image's bytes: decoded from a data URL, else downloaded; null when the data URL does not
     * decode or the download fails.
     */
    private fun loadImage(item: GalleryItem): ByteArray? {
        // The check ignores case, so URLs starting with DATA: count too.
        if (item.url.lowercase().startsWith("data:")) {
            return try {
                // Takes what follows the first comma, as in "data:image/gif;base64,<payload>";
                // without a comma the whole URL is passed to the decoder.
                Base64.decode(item.url.substringAfter(','), Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        var bytes: ByteArray? = null
        // downloadFile runs the callback before it returns, so bytes is already set when it is
        // read below; the temporary file is deleted after reading.
        FileDownloader.downloadFile(item.url) { file ->
            bytes = file?.readBytes()
            file?.delete()
        }
        return bytes
    }

    private fun saveToPictures(item: GalleryItem, bytes: ByteArray) {
        val values = ContentValues().apply {
            // The name is the title, or "image" when the title is empty, then a dash and the
            // current milliseconds, such as Beach-<millis>, so saves made in different
            // milliseconds get different names.
            put(MediaStore.Images.Media.DISPLAY_NAME, item.title.ifEmpty { "image" } + "-" + System.currentTimeMillis())
            // Every type other than GIF is labelled JPEG, whatever the bytes hold.
            put(MediaStore.Images.Media.MIME_TYPE, if (item.type == GalleryItemType.GIF_IMAGE) "image/gif" else "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android 10; on earlier versions the collection's
                // default folder is used.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        // A failed insert ends the save silently.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
    }

    private fun View.button(contentDescription: Int): View? {
        val found = ArrayList<View>()
        findViewsWithText(found, context.getString(contentDescription), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.firstOrNull()
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden parts take up no space.
     */
    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    private companion object {
        const val SHARED_IMAGE_NAME = "shared-image"
        const val IMAGE_MIME_TYPE = "image/*"
    }
}
