// Stand-in for the editor SDK's DataSourceIdItemList (the SDK is not served): a list of items
// found by id.
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.ui.panels.item.AbstractItem
import ly.img.android.pesdk.utils.DataSourceArrayList

class DataSourceIdItemList<T : AbstractItem> : DataSourceArrayList<T>() {
    fun findById(id: String): T? = firstOrNull { it.id == id }
}
