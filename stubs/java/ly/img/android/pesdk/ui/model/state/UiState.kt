// Stand-in for the editor SDK's UiState (the SDK is not served): the title of the open tool; the
// main menu has none.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.ui.panels.item.ToolItem

class UiState : ImglyState() {
    val title: ToolItem? = null
}
