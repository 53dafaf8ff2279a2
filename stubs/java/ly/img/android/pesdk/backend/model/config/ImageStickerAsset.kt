// Stand-in for the editor SDK's ImageStickerAsset (the SDK is not served): a sticker image.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource

open class ImageStickerAsset(id: String, private val stickerSource: ImageSource) : AbstractAsset(id) {
    override val configType: Class<out AbstractAsset> get() = ImageStickerAsset::class.java

    fun getStickerSource() = stickerSource

    open fun getVariantCount() = 1

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(stickerSource, flags)
    }
}
