/*
 * Holds one gallery entry that is built from a JSON object or rebuilt from a Parcel, and can be
 * passed between Android components. writeToParcel writes url, width, height, type value and
 * title, and the Parcel constructor must read them back in that exact order.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import org.json.JSONObject

data class GalleryItem(
    var url: String,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val title: String
) : Parcelable {
    /**
     * A missing url becomes an empty string, and missing sizes become 0. The GIF check is
     * case-insensitive, so "a/B.GIF" gives GIF_IMAGE, while "a.gif?v=1" gives IMAGE.
     */
    constructor(imageObject: JSONObject) : this(
        imageObject.optString("url"),
        imageObject.optInt("width", 0),
        imageObject.optInt("height", 0),
        if (imageObject
            .optString("url")
            .lowercase(Locale.getDefault())
            .endsWith(".gif")
        ) GalleryItemType.GIF_IMAGE else GalleryItemType.IMAGE,
        imageObject.optString("title", "")
    )

    /**
     * Null strings read from the parcel become empty strings.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        GalleryItemType.fromString(source.readString() ?: ""),
        source.readString() ?: ""
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(url)
        writeInt(width)
        writeInt(height)
        writeString(type.value)
        writeString(title)
    }

    /**
     * Naming the companion CREATOR exposes the static field that Android's Parcelable mechanism
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(parcel: Parcel): GalleryItem = GalleryItem(parcel)
        override fun newArray(size: Int): Array<GalleryItem?> = arrayOfNulls(size)
    }
}
