/*
 * Checks each request with the presenter, then has it download and show the PDF, and settles the
 * call from the success flag it reports.
 */
package com.fendator.capacitor.plugin.pdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {

    private val presenter: PdfPresenterInterface = PdfPresenter()

    /**
     * Downloads and shows the PDF at {url, mimeType?}; resolves once it is shown.
     */
    @PluginMethod
    fun open(call: PluginCall) {
        // A missing url reaches the presenter as an empty string.
        val url = call.getString("url", "")!!
        val validation = presenter.isValidRequest(url, call.getString("mimeType"))
        if (!validation.isValid) {
            call.reject(validation.message)
            return
        }
        // Each request gets a new viewer; the call is rejected when the presenter reports false.
        presenter.showPdf(url, PdfViewer(activity)) { shown ->
            if (shown) call.resolve() else call.reject("Could not download the pdf")
        }
    }
}
