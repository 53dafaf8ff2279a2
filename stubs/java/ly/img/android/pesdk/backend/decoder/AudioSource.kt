// Stand-in for the editor SDK's AudioSource (the SDK is not served): an audio file, its length and
// tags read with MediaMetadataRetriever.
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.AppContextHolder

class AudioSource(private val uri: Uri) : Parcelable {
    private fun <T> read(block: (MediaMetadataRetriever) -> T): T = MediaMetadataRetriever().let {
        try {
            it.setDataSource(AppContextHolder.context(), uri)
            block(it)
        } finally {
            it.release()
        }
    }

    val durationInMicroseconds: Long
        get() = 1000 * (read { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) }?.toLongOrNull() ?: 0)
    val metadataTitle: String? get() = read { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) }
    val metadataArtist: String? get() = read { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) }
    val metadataCover: Bitmap? get() = read { it.embeddedPicture?.let { p -> BitmapFactory.decodeByteArray(p, 0, p.size) } }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(uri, flags)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioSource> {
            override fun createFromParcel(source: Parcel) = AudioSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<AudioSource>(size)
        }
    }
}
