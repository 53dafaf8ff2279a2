// Stand-in for the editor SDK's ImageSource (the SDK is not served): an image given by a resource
// id or a URI, decoded with BitmapFactory when asked.
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.AppContextHolder
import ly.img.android.pesdk.backend.model.ImageSize
import java.io.InputStream

class ImageSource private constructor(private val resourceId: Int, private val uri: Uri?) : Parcelable {

    private fun <T> read(block: (InputStream) -> T): T? = try {
        val context = AppContextHolder.context()
        (if (uri != null) context.contentResolver.openInputStream(uri) else context.resources.openRawResource(resourceId))?.use(block)
    } catch (e: Exception) {
        null
    }

    private fun bounds() = BitmapFactory.Options().also { o ->
        o.inJustDecodeBounds = true
        read { BitmapFactory.decodeStream(it, null, o) }
    }

    val size: ImageSize
        get() = bounds().let { if (it.outWidth > 0 && it.outHeight > 0) ImageSize(it.outWidth, it.outHeight) else ImageSize.ZERO }

    val imageFormat: ImageFileFormat
        get() = when (bounds().outMimeType) {
            "image/jpeg" -> ImageFileFormat.JPEG
            "image/png" -> ImageFileFormat.PNG
            "image/gif" -> ImageFileFormat.GIF
            else -> ImageFileFormat.UNSUPPORTED
        }

    /** Decoded at the smallest power-of-two step that still covers width x height. */
    fun getBitmap(width: Int, height: Int, fitInside: Boolean): Bitmap? {
        val full = size
        var sample = 1
        while (full.realWidth / (sample * 2) >= width && full.realHeight / (sample * 2) >= height) sample *= 2
        return read { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    fun logErrorIfScaledResource() {}

    override fun equals(other: Any?) = other is ImageSource && other.resourceId == resourceId && other.uri == uri

    override fun hashCode() = resourceId * 31 + (uri?.hashCode() ?: 0)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resourceId)
        dest.writeParcelable(uri, flags)
    }

    companion object {
        @JvmStatic
        fun create(resourceId: Int) = ImageSource(resourceId, null)

        @JvmStatic
        fun create(uri: Uri) = ImageSource(0, uri)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSource> {
            override fun createFromParcel(source: Parcel) = ImageSource(source.readInt(), source.readParcelable(Uri::class.java.classLoader))
            override fun newArray(size: Int) = arrayOfNulls<ImageSource>(size)
        }
    }
}
