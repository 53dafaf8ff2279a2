// Stand-in for the editor SDK's MultiImageStickerAsset (the SDK is not served): a sticker in
// several variants, the first of which stands for it.
package ly.img.android.pesdk.backend.model.config

class MultiImageStickerAsset(id: String, private val variants: List<ImageStickerAsset>) :
    ImageStickerAsset(id, variants.first().getStickerSource()) {
    override fun getVariantCount() = variants.size

    fun getVariantAsset(index: Int) = variants[index]
}
