/*
 * Defines the closed set of overlay events: button presses and download completion as singletons,
 * and title or button-visibility changes carrying a value.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

sealed class ImageOverlayEvent {
    object BackButtonPressed : ImageOverlayEvent()
    object DownloadButtonPressed : ImageOverlayEvent()
    object ShareButtonPressed : ImageOverlayEvent()
    object DownloadFinished : ImageOverlayEvent()
    data class SetTitle(val title: String) : ImageOverlayEvent()
    data class SetShowDownloadButton(val isEnabled: Boolean) : ImageOverlayEvent()
    data class SetShowShareButton(val isEnabled: Boolean) : ImageOverlayEvent()
}
