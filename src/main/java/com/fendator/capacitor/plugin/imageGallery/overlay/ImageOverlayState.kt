/*
 * Immutable overlay display settings: buttons and title start hidden, the title empty, both
 * heights at -1.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

data class ImageOverlayState(
    val showTitle: Boolean = false,
    val showDownloadButton: Boolean = false,
    val showShareButton: Boolean = false,
    val titleText: String = "",
    val statusBarHeight: Int = -1,
    val containerHeight: Int = -1
)
