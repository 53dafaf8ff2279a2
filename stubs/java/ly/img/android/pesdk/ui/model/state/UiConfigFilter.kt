// Stand-in for the editor SDK's UiConfigFilter (the SDK is not served): the filter tool's list.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigFilter : ImglySettings() {
    val filterList: DataSourceArrayList<AbstractItem> by ValueImp(DataSourceArrayList())

    fun setFilterList(filterList: List<AbstractItem>) = this.filterList.set(filterList)
}
