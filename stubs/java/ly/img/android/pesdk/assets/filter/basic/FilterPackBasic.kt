// Stand-in for the editor SDK's basic filter pack (the SDK is not served): the filters are not
// here, so the pack is empty.
package ly.img.android.pesdk.assets.filter.basic

import ly.img.android.pesdk.ui.panels.item.AbstractItem

object FilterPackBasic {
    @JvmStatic
    fun getFilterPack() = ArrayList<AbstractItem>()
}
