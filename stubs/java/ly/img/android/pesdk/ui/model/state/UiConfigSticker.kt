// Stand-in for the editor SDK's UiConfigSticker (the SDK is not served): the sticker tool's lists.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigSticker : ImglySettings() {
    val stickerColorList: DataSourceArrayList<ColorItem> by ValueImp(DataSourceArrayList())
    val stickerLists: DataSourceArrayList<AbstractItem> by ValueImp(DataSourceArrayList())

    fun setStickerLists(vararg stickerLists: AbstractItem) = this.stickerLists.set(stickerLists.asList())
}
