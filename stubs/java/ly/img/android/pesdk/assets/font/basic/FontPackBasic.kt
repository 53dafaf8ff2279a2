// Stand-in for the editor SDK's basic font pack (the SDK is not served): the fonts are not here, so
// the pack is empty.
package ly.img.android.pesdk.assets.font.basic

import ly.img.android.pesdk.ui.panels.item.FontItem

object FontPackBasic {
    @JvmStatic
    fun getFontPack() = ArrayList<FontItem>()
}
