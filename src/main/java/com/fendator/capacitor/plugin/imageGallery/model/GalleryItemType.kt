package com.fendator.capacitor.plugin.imageGallery.model

/**
 * value is what a Parcel stores; fromString reads it back, and an unknown value is a plain image.
 */
enum class GalleryItemType(val value: String) {
    IMAGE("image"),
    /**
     * When saving, "gif" picks the image/gif MIME type, and everything else is saved as
     * image/jpeg.
     */
    GIF_IMAGE("gif");

    companion object {
        fun fromString(value: String): GalleryItemType =
            entries.firstOrNull { it.value == value } ?: IMAGE
    }
}
