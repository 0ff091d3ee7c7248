/*
 * A dialog-based viewer used in two steps. open builds a full-screen dialog with a scrolling
 * column for page images, a spinner and a close button. showPdf later fills the column from a file
 * and hides the spinner. showPdf needs open to have run first, since it uses the lateinit views,
 * and it must run on the main thread because it adds views.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import com.fendator.capacitor.R
import java.io.File

/**
 * A full-screen viewer that shows a loading indicator until showPdf renders the document's pages
 * one below the other.
 */
class PdfViewer(private val activity: Activity) {

    // Made in open(), on the main thread, since the plugin builds the viewer on its own thread.
    private lateinit var dialog: Dialog
    /**
     * The column inside the ScrollView; showPdf appends one ImageView per page to it.
     */
    private lateinit var pages: LinearLayout
    private lateinit var progressBar: ProgressBar

    fun open() {
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        pages = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        progressBar = ProgressBar(activity).apply { isIndeterminate = true }
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.DKGRAY) }
        root.addView(ScrollView(activity).apply { addView(pages) })
        // The spinner is centred over the scroll view, which was added first and so lies beneath
        // it.
        root.addView(progressBar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        val closeButton = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_baseline_close)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = activity.getString(R.string.CloseButtonTitle)
            // Closing dismisses the dialog; nothing reports the close to the caller.
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(closeButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        dialog.setContentView(root)
        dialog.show()
    }

    /**
     * Renders every page at the screen's width.
     */
    fun showPdf(file: File) {
        // Pages are rendered at the screen's pixel width, whatever the page's own size.
        val width = activity.resources.displayMetrics.widthPixels
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).use { page ->
                        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                        // The renderer leaves transparent areas as they are, so the bitmap is made
                        // white first to stand out against the dark grey background.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        pages.addView(ImageView(activity).apply {
                            setImageBitmap(bitmap)
                            adjustViewBounds = true
                        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    }
                }
            }
        }
        // Hidden only after every page is added; an exception while rendering leaves the spinner
        // showing.
        progressBar.visibility = View.GONE
    }
}
