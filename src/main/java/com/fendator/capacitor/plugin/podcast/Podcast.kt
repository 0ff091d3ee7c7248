/*
 * Holds one audio episode's URLs, title and subtitle, and converts it either into a Media3
 * MediaItem for playback or into a Bundle for passing it between components. The init block cleans
 * the title on every construction, including when the object is rebuilt from a Parcel or made by
 * copy(). The Parcel constructor must read the fields in the same order that writeToParcel writes
 * them: audioUrl, imageUrl, title, subtitle.
 */
package com.fendator.capacitor.plugin.podcast

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
data class Podcast(
    val audioUrl: String,
    val imageUrl: String,
    var title: String,
    val subtitle: String
) : Parcelable {

    init {
        // Every occurrence of a listed extension is removed, not only a trailing one, so
        // "episode.mp3" becomes "episode" and "a.mp3 b.wav" becomes "a b".
        this.title = this.stripOutFileTypeFromTitle()
    }

    /**
     * A null string read from the Parcel becomes an empty string, so no field is ever null after
     * unparcelling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    private fun stripOutFileTypeFromTitle(): String {
        return this.title
            .replace(".mp3", "")
            .replace(".wav", "")
            .replace(".m4a", "")
            .replace(".ogg", "")
    }

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putParcelable(BUNDLE_KEY, this)

        return bundle
    }

    fun toMediaItem(): MediaItem {
        val builder = MediaItem.Builder()
        // Every item gets the same fixed media id, so items from different episodes share one id.
        builder.setMediaId(MEDIA_ID)
        builder.setUri(Uri.parse(this.audioUrl))
        builder.setMimeType(MimeTypes.AUDIO_MPEG)
        builder.setMediaMetadata(this.toMetadata())

        return builder.build()
    }

    private fun toMetadata(): MediaMetadata {
        val builder = MediaMetadata.Builder()
        builder.setTitle(this.title)
        builder.setSubtitle(this.subtitle)
        // The subtitle is reused as the artist.
        builder.setArtist(this.subtitle)
        // An empty image URL leaves the artwork unset instead of parsing an empty Uri.
        if (this.imageUrl.isNotEmpty()) {
            builder.setArtworkUri(Uri.parse(this.imageUrl))
        }
        builder.setIsPlayable(true)

        return builder.build()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(audioUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(title)
        parcel.writeString(subtitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val MEDIA_ID = "podcast"
        const val BUNDLE_KEY = "podcast"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Podcast> {
            override fun createFromParcel(parcel: Parcel): Podcast {
                return Podcast(parcel)
            }

            override fun newArray(size: Int): Array<Podcast?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null when extras is null, lacks BUNDLE_KEY, or holds a value under that key that
         * is not a Podcast.
         */
        fun fromBundle(extras: Bundle?): Podcast? {
            var podcast: Podcast? = null

            if (extras != null && extras.containsKey(BUNDLE_KEY)) {
                val data = extras.getParcelable<Parcelable>(BUNDLE_KEY)

                if (data is Podcast) {
                    podcast = data
                }
            }

            return podcast
        }
    }
}
