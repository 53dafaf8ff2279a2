// Stand-in for the editor SDK's UiConfigOverlay (the SDK is not served): the overlay tool's list.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigOverlay : ImglySettings() {
    val overlayList: DataSourceArrayList<AbstractItem> by ValueImp(DataSourceArrayList())

    fun setOverlayList(overlayList: List<AbstractItem>) = this.overlayList.set(overlayList)
}
