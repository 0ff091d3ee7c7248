/*
 * Checks whether a URL can be opened as a PDF, then runs the download-and-display sequence for a
 * PdfViewer. isValidRequest looks only at the URL string and the mime type. showPdf opens the
 * viewer first and downloads through FileDownloader from a background thread. It then passes the
 * file to the viewer and reports the result through the optional callback, both on the main
 * thread.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.os.Handler
import android.os.Looper
import com.fendator.capacitor.api.FileDownloader
import java.util.concurrent.Executors

class PdfPresenter : PdfPresenterInterface {

    override fun isValidRequest(url: String, mimeType: String?): RequestValidationResponse {
        return when {
            url.trim().isEmpty() -> {
                RequestValidationResponse(false, "Must provide a url to open")
            }
            !url.startsWith("https://") -> {
                RequestValidationResponse(false, "Cannot handle unsecure (http) urls")
            }
            mimeType != null && mimeType == MIMETYPE_PDF -> {
                RequestValidationResponse(true, "Valid request")
            }
            !(url.lowercase().endsWith(".pdf") || url.lowercase().contains(".pdf?token=")) -> {
                RequestValidationResponse(false, "Must provide a valid pdf link")
            }
            else -> {
                RequestValidationResponse(true, "Valid request")
            }
        }
    }

    override fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((Boolean) -> Unit)?) {
        // A new executor is created per call; shutting it down ends its thread once the task is
        // done.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // The viewer is opened on the main thread before the download starts.
            Handler(Looper.getMainLooper()).post {
                pdfViewer.open()
            }

            FileDownloader.downloadFile(url) { file ->
                // hand the downloaded file to the viewer on the main thread
                Handler(Looper.getMainLooper()).post {
                    if (file != null) {
                        pdfViewer.showPdf(file)
                    }
                    // The callback gets true only when a file arrived; on null nothing is shown,
                    // but the callback still runs with false.
                    callback?.invoke(file != null)
                }
            }
        }
        executor.shutdown()
    }

    companion object {
        const val MIMETYPE_PDF = "application/pdf"
    }
}
