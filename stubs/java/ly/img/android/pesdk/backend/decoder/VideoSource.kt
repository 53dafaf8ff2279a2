// Stand-in for the editor SDK's VideoSource (the SDK is not served): a video file and its length,
// read with MediaMetadataRetriever; nothing is decoded here.
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.AppContextHolder

class VideoSource private constructor(val sourceAsUri: Uri?) : Parcelable {
    enum class SOURCE_TYPE { EMPTY, URI }

    val sourceType get() = if (sourceAsUri == null) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

    val durationInNanoseconds: Long
        get() = sourceAsUri?.let { uri ->
            MediaMetadataRetriever().run {
                try {
                    setDataSource(AppContextHolder.context(), uri)
                    (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0) * 1_000_000
                } catch (e: RuntimeException) {
                    0L
                } finally {
                    release()
                }
            }
        } ?: 0L

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(sourceAsUri, flags)

    companion object {
        @JvmStatic
        fun create(uri: Uri) = VideoSource(uri)

        @JvmStatic
        fun create(source: VideoSource) = VideoSource(source.sourceAsUri)

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSource> {
            override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader))
            override fun newArray(size: Int) = arrayOfNulls<VideoSource>(size)
        }
    }
}
