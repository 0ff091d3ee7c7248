/*
 * Separates checking a request, which returns a verdict and a reject message, from showing the
 * PDF, which reports success through a callback.
 */
package com.fendator.capacitor.plugin.pdfViewer

data class RequestValidationResponse(val isValid: Boolean, val message: String)

interface PdfPresenterInterface {

    fun isValidRequest(url: String, mimeType: String?): RequestValidationResponse

    fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((Boolean) -> Unit)?)
}
