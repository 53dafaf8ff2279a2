// Stand-in for the editor SDK's shapes sticker pack (the SDK is not served): the stickers are not
// here, so the category holds none.
package ly.img.android.pesdk.assets.sticker.shapes

import ly.img.android.pesdk.ui.panels.item.AbstractItem

object StickerPackShapes {
    @JvmStatic
    fun getStickerCategory() = AbstractItem("imgly_sticker_category_shapes")
}
